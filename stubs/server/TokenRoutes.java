/*
 * Stand-in for the token services of the map server and the portal, for the users and the OAuth
 * app in data/accounts.json: generateToken (user name and password), the portal's OAuth endpoints
 * oauth2/authorize (which takes the user's name and password as request parameters, as there is
 * no browser to sign in with), oauth2/token and oauth2/registerDevice, and rest/info, which tells
 * clients where the token service is. Like real ones, the token services take HTTPS only and
 * redirect plain HTTP requests there. Other routes ask user(call) or refused(call) about a
 * request's token. It also serves what needs a token and nothing else: the portal's
 * community/self (the token's user) and the server's output files, with byte ranges.
 */
package server;

import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;

public final class TokenRoutes {

	private static final String OOB = "urn:ietf:wg:oauth:2.0:oob";
	private static final String OUTPUT = "/gis/rest/directories/output/";
	private static final long MINUTE = 60000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** To whom a token, code or refresh token was issued, and until when. */
	private static final class Grant {
		final String user;
		final String clientId;
		final String redirectUri;
		final long expires;

		Grant(String user, String clientId, String redirectUri, long minutes) {
			this.user = user;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
			this.expires = System.currentTimeMillis() + minutes * MINUTE;
		}
	}

	private static final Map<String, Grant> tokens = new ConcurrentHashMap<String, Grant>();
	private static final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
	private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
	private static JsonNode accounts;

	private TokenRoutes() {
	}

	static void register(StandInServer server) throws IOException {
		accounts = StandInServer.data("accounts.json");
		for (String portal : new String[] { "", "/gis" }) {
			server.route(portal + "/sharing/rest/generateToken", TokenRoutes::generateToken);
			server.route(portal + "/sharing/rest/oauth2/", TokenRoutes::oauth);
			server.route(portal + "/sharing/rest/info", TokenRoutes::info);
			server.route(portal + "/sharing/rest/community/self", TokenRoutes::self);
		}
		server.route("/gis/tokens/generateToken", TokenRoutes::generateToken);
		server.route("/gis/rest/info", TokenRoutes::info);
		server.route(OUTPUT, TokenRoutes::output);
	}

	/** Who the request's token was issued to: a user, or for an app's own token its client id. */
	public static String user(StandInServer.Call call) {
		// Only the token query or form parameter is read here; a token sent in a request header
		// counts as missing, whereas the real token-secured servers also accept one in a header.
		Grant grant = valid(tokens, call.param("token"));
		return grant == null ? null : grant.user != null ? grant.user : grant.clientId;
	}

	/** Answers a request without a valid token with the REST error (499 or 498) and says so. */
	public static boolean refused(StandInServer.Call call) throws IOException {
		if (user(call) != null)
			return false;
		if (call.param("token") == null)
			call.error(499, "Token Required");
		else
			call.error(498, "Invalid Token");
		return true;
	}

	private static void generateToken(StandInServer.Call call) throws IOException {
		if (toHttps(call))
			return;
		String user = account(call.param("username"), call.param("password"));
		if (user == null) {
			call.error(400, "Unable to generate token. Invalid username or password.");
			return;
		}
		String minutes = call.param("expiration");
		Grant grant = new Grant(user, null, null, minutes == null ? 60 : Long.parseLong(minutes));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("token", issue(tokens, grant));
		answer.put("expires", grant.expires);
		answer.put("ssl", true);
		call.json(answer);
	}

	private static void oauth(StandInServer.Call call) throws IOException {
		if (toHttps(call))
			return;
		String clientId = call.param("client_id");
		JsonNode app = null;
		for (JsonNode a : accounts.path("apps"))
			if (a.path("client_id").getTextValue().equals(clientId))
				app = a;
		String operation = call.path.substring(call.path.lastIndexOf('/') + 1);
		String grantType = String.valueOf(call.param("grant_type"));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (app == null) {
			call.error(400, "Invalid client_id");
		} else if (operation.equals("authorize")) {
			String redirectUri = call.param("redirect_uri");
			String user = account(call.param("username"), call.param("password"));
			if (!"code".equals(call.param("response_type")) || !app.path("redirect_uri").getTextValue().equals(redirectUri))
				call.error(400, "Invalid response_type or redirect_uri");
			else if (user == null)
				call.error(400, "Invalid username or password.");
			else {
				String code = issue(codes, new Grant(user, clientId, redirectUri, 5));
				if (OOB.equals(redirectUri)) {
					answer.put("code", code);
					answer.put("state", call.param("state"));
					call.json(answer);
				} else {
					String state = call.param("state") == null ? "" : "&state=" + call.param("state");
					call.exchange.getResponseHeaders().set("Location", redirectUri + "?code=" + code + state);
					call.send(302, "text/plain", new byte[0]);
				}
			}
		} else if (operation.equals("registerDevice")) {
			Map<String, Object> device = new LinkedHashMap<String, Object>();
			device.put("deviceId", new BigInteger(64, RANDOM).toString(36));
			device.put("client_id", clientId);
			answer.put("device", device);
			answer.put("deviceToken", tokenAnswer(new Grant(null, clientId, null, 120), true));
			call.json(answer);
		} else if (!operation.equals("token")) {
			call.error(400, "Invalid request");
		} else if (grantType.equals("client_credentials")
				&& app.path("client_secret").getTextValue().equals(call.param("client_secret"))) {
			call.json(tokenAnswer(new Grant(null, clientId, null, 120), false));
		} else if (grantType.equals("authorization_code")) {
			String key = String.valueOf(call.param("code"));
			Grant code = valid(codes, key);
			codes.remove(key);
			if (code != null && code.clientId.equals(clientId) && code.redirectUri.equals(call.param("redirect_uri")))
				call.json(tokenAnswer(new Grant(code.user, clientId, null, 120), true));
			else
				call.error(400, "Invalid authorization code");
		} else if (grantType.equals("refresh_token")) {
			Grant refresh = valid(refreshTokens, call.param("refresh_token"));
			if (refresh != null && refresh.clientId.equals(clientId))
				call.json(tokenAnswer(new Grant(refresh.user, clientId, null, 120), false));
			else
				call.error(400, "Invalid refresh_token");
		} else {
			call.error(400, "Invalid grant_type or client_secret");
		}
	}

	/** An OAuth token answer, with a refresh token when asked for. */
	private static Map<String, Object> tokenAnswer(Grant grant, boolean refresh) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("access_token", issue(tokens, grant));
		answer.put("expires_in", (grant.expires - System.currentTimeMillis()) / 1000);
		if (refresh)
			answer.put("refresh_token", issue(refreshTokens, new Grant(grant.user, grant.clientId, null, 14 * 24 * 60)));
		if (grant.user != null)
			answer.put("username", grant.user);
		return answer;
	}

	/** {server}/rest/info or {portal}/sharing/rest/info: the version and the token service. */
	private static void info(StandInServer.Call call) throws IOException {
		String root = call.path.substring(0, call.path.indexOf("/rest/info"));
		Map<String, Object> authInfo = new LinkedHashMap<String, Object>();
		authInfo.put("isTokenBasedSecurity", true);
		authInfo.put("tokenServicesUrl",
				StandInServer.https() + root + (root.endsWith("/sharing") ? "/rest" : "/tokens") + "/generateToken");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		// The version is fixed at 10.21 for every server and portal root here, whereas a real
		// server or portal reports its own release.
		answer.put("currentVersion", 10.21);
		answer.put("authInfo", authInfo);
		call.json(answer);
	}

	/** The user of the token, with the name in the accounts; an app's own token has no user. */
	private static void self(StandInServer.Call call) throws IOException {
		if (refused(call))
			return;
		for (JsonNode account : accounts.path("users"))
			if (account.path("username").getTextValue().equals(user(call))) {
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("username", user(call));
				answer.put("fullName", account.path("fullName").getTextValue());
				call.json(answer);
				return;
			}
		call.error(403, "You do not have permissions to access this resource or perform this operation.");
	}

	/** An output file of the server: forbidden without a token; from a byte on with a Range header. */
	private static void output(StandInServer.Call call) throws IOException {
		String name = call.path.substring(OUTPUT.length());
		InputStream in = name.contains("..") ? null : TokenRoutes.class.getResourceAsStream("data/output/" + name);
		if (user(call) == null || in == null) {
			if (in != null)
				in.close();
			call.send(in == null ? 404 : 403, "text/plain", (in == null ? "Not Found" : "Forbidden").getBytes("UTF-8"));
			return;
		}
		byte[] file = StandInServer.read(in);
		String range = call.exchange.getRequestHeaders().getFirst("Range");
		call.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		// Only the open-ended form bytes=N- is honoured. A range with an end, a suffix range or
		// several ranges gets the whole file with 200, which HTTP allows a server to do, where a
		// real file server would answer those with 206 as well.
		if (range == null || !range.matches("bytes=\\d+-")) {
			call.send(200, "application/octet-stream", file);
			return;
		}
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		if (from >= file.length) {
			call.exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
			call.send(416, "text/plain", new byte[0]);
			return;
		}
		call.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		byte[] part = new byte[file.length - from];
		System.arraycopy(file, from, part, 0, part.length);
		call.send(206, "application/octet-stream", part);
	}

	/** Redirects a plain HTTP request to the same path and query on the HTTPS listener. */
	private static boolean toHttps(StandInServer.Call call) throws IOException {
		if (call.exchange instanceof HttpsExchange)
			return false;
		call.exchange.getResponseHeaders().set("Location", StandInServer.https() + call.exchange.getRequestURI());
		call.send(302, "text/plain", new byte[0]);
		return true;
	}

	/** The user of the name and password in the accounts, or null. */
	private static String account(String userName, String password) {
		for (JsonNode user : accounts.path("users"))
			if (user.path("username").getTextValue().equals(userName)
					&& user.path("password").getTextValue().equals(password))
				return userName;
		return null;
	}

	private static String issue(Map<String, Grant> grants, Grant grant) {
		String key = new BigInteger(160, RANDOM).toString(36);
		grants.put(key, grant);
		return key;
	}

	private static Grant valid(Map<String, Grant> grants, String key) {
		Grant grant = key == null ? null : grants.get(key);
		return grant == null || grant.expires < System.currentTimeMillis() ? null : grant;
	}
}
