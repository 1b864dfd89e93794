/*
 * Shared static plumbing for the request handlers: one pooled HTTP client whose https scheme
 * verifies the server's certificate and host name, builders that turn a URL and parameter map into
 * a GET or POST, a status check for responses, and the token cycle for token-secured services.
 * Tokens live in the UserCredentials object and are read, generated and cleared while holding that
 * object's lock, so requests sharing credentials share one token. The usual order is fetchToken
 * before a request, handleJsonResponse on its JSON answer, and a new request for the URL it
 * returns, which finds the token cleared and fetches a fresh one.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.TokenTaskResult;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 * The HTTP side of the request handlers: one pooled client for all threads, request building,
 * response checks, and the tokens of token-secured services.
 */
@SuppressWarnings("deprecation")
public class EsriRequestBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Security error codes: credentials missing or wrong; a token no longer valid. */
	static final int INVALID_CREDENTIALS = -10001;
	/**
	 * 498 maps to INVALID_TOKEN in handleJsonResponse; every other token or credential failure
	 * uses INVALID_CREDENTIALS.
	 */
	static final int INVALID_TOKEN = -10002;

	/** Requests are retried at most this often, for a new token or a moved resource. */
	static final int MAX_TRIALS = 5;

	/** Longer GET URLs go as a POST form. */
	private static final int MAX_GET_LENGTH = 2000;

	/** A token this close to its expiry is renewed first (ms). */
	private static final long TOKEN_MARGIN = 60000;

	/**
	 * Created once when the class loads and used by all threads; httpClient exposes the same
	 * instance to subclasses.
	 */
	private static final DefaultHttpClient client = createClient();

	protected static final HttpClient httpClient = client;

	private static DefaultHttpClient createClient() {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", 443, new TlsSocketFactory()));
		PoolingClientConnectionManager connections = new PoolingClientConnectionManager(schemes);
		// At most 64 open connections in all and 16 per route; further requests wait for a free
		// one.
		connections.setMaxTotal(64);
		connections.setDefaultMaxPerRoute(16);
		return new DefaultHttpClient(connections);
	}

	/**
	 * TLS over the JVM's default SSL context, which checks the server's certificate and host name.
	 * (Not the client library's own SSL classes: the Android host has older ones of the same name.)
	 */
	private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

		@Override
		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
				throws IOException {
			if (local != null)
				socket.bind(local);
			socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// The host name as requested, when the client supplies it, rather than a name looked
			// up from the resolved address, because TLS checks the certificate against this name.
			String host = remote instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
			return createLayeredSocket(socket, host, remote.getPort(), params);
		}

		@Override
		public boolean isSecure(Socket socket) {
			return true;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException {
			// Layers TLS over the already connected socket; the true argument closes the plain
			// socket together with the TLS one.
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port,
					true);
			SSLParameters checks = tls.getSSLParameters();
			// Turns on host name verification in the handshake; without it a trusted certificate
			// would be accepted for any host.
			checks.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(checks);
			// Handshaking here makes certificate and host name failures surface as an IOException
			// while connecting, not on the first read or write.
			tls.startHandshake();
			return tls;
		}
	}

	/** The URL as sent: trimmed, with spaces encoded. */
	protected static String prepareUrl(String url, RequestConfig config) {
		return url.trim().replace(" ", "%20");
	}

	/** The timeouts of a request. */
	protected static HttpParams createRequestConfig(RequestConfig config) {
		HttpParams params = new BasicHttpParams();
		// 30 seconds to connect and 120 seconds of silence on a read, both in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 120000);
		return params;
	}

	/**
	 * A GET with the parameters in its query, or a POST form when asked for or when the URL would
	 * grow too long. Parameters without a value are left out.
	 */
	protected static HttpUriRequest createRequest(String url, Map params, HttpParams httpParams, boolean post) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null)
			for (Object o : params.entrySet()) {
				Map.Entry param = (Map.Entry) o;
				// A null key or value drops the pair; other values are sent as their toString.
				if (param.getKey() != null && param.getValue() != null)
					pairs.add(new BasicNameValuePair(param.getKey().toString(), param.getValue().toString()));
			}
		String query = URLEncodedUtils.format(pairs, StandardCharsets.UTF_8);
		HttpRequestBase request;
		// Counts the URL and query without the joining character: a 1900-character URL with a
		// 150-character query, 2050 in all, goes as POST.
		if (post || url.length() + query.length() >= MAX_GET_LENGTH) {
			HttpPost form = new HttpPost(url);
			form.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
			request = form;
		} else if (query.isEmpty() || url.endsWith("?") || url.endsWith("&")) {
			request = new HttpGet(url + query);
		} else {
			request = new HttpGet(url + (url.indexOf('?') < 0 ? '?' : '&') + query);
		}
		request.setParams(httpParams);
		return request;
	}

	/**
	 * Fails on an unsuccessful status: 401 and 403 as "Unauthorized", a redirect the client did
	 * not follow as an EsriServiceException with the status as code and the location as message.
	 */
	protected static void checkResponse(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 300)
			return;
		String reason = status + " " + response.getStatusLine().getReasonPhrase();
		// The body is consumed before throwing so the pooled connection is released for reuse.
		EntityUtils.consumeQuietly(response.getEntity());
		Header location = response.getFirstHeader("Location");
		if (status == 401 || status == 403)
			throw new HttpResponseException(status, "Unauthorized: " + reason);
		// Only statuses from 300 to 399 that carry a Location take this path; a 3xx without one
		// falls through to the generic error.
		if (status < 400 && location != null)
			throw new EsriServiceException(status, location.getValue());
		throw new HttpResponseException(status, reason);
	}

	/** Sets the user and password for HTTP authentication with the host of the URL. */
	protected static void authenticateHttp(String url, UserCredentials credentials) {
		// A URL without an explicit port gives -1, which AuthScope takes as any port; the
		// credentials stay on the shared client, so they apply to every later request to that host
		// from any thread.
		URI uri = URI.create(prepareUrl(url, null));
		client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
				new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
	}

	/**
	 * The token for the credentials of the request: the one they hold while it is valid, else a
	 * new one, generated from the user and password or renewed with the OAuth refresh token. A
	 * token set without either is used as it is. Null without credentials.
	 */
	protected static String fetchToken(RequestConfig config) throws IOException {
		UserCredentials credentials = config == null ? null : config.credentials;
		if (credentials == null)
			return null;
		// The lock on the shared credentials makes concurrent callers wait while one fetches,
		// after which they find the stored token instead of requesting their own.
		synchronized (credentials) {
			String token = credentials.getToken();
			long expires = credentials.getTokenExpires();
			// The held token is kept when it has no expiry (0) or more than a minute left, so one
			// with 30 seconds left is renewed. When the credentials cannot renew, whatever they
			// hold is returned, null included.
			if (token != null && (expires == 0 || expires > System.currentTimeMillis() + TOKEN_MARGIN)
					|| !isTokenRetryAllowed(config))
				return token;
			Map<String, String> params = new LinkedHashMap<String, String>();
			// A password means a token request with user name and password; otherwise the OAuth
			// refresh token grant is used.
			if (credentials.getPassword() != null) {
				params.put("username", credentials.getUserName());
				params.put("password", credentials.getPassword());
				params.put("client", "requestip");
				params.put("expiration", "60");
			} else {
				params.put("grant_type", "refresh_token");
				params.put("client_id", credentials.getClientId());
				params.put("refresh_token", credentials.getRefreshToken());
			}
			TokenTaskResult result = requestToken(tokenServiceUrl(config), params);
			// Stored in the credentials so later calls, and other threads, reuse it until it nears
			// expiry.
			credentials.setUserToken(result.getAccessToken(), result.getExpires());
			return result.getAccessToken();
		}
	}

	/**
	 * The token service of the credentials, or the one the server of the request names in its
	 * rest/info, which is then kept in the credentials.
	 */
	private static String tokenServiceUrl(RequestConfig config) throws IOException {
		UserCredentials credentials = config.credentials;
		// Only when the credentials name no token service and the request URL has a /rest/ part;
		// the result is stored, so the lookup happens once per credentials object.
		if (credentials.getTokenServiceUrl() == null && config.url != null && config.url.contains("/rest/")) {
			String info = config.url.substring(0, config.url.indexOf("/rest/")) + "/rest/info";
			JsonParser parser = JsonRequestHandler.sendRequest(info, null, null);
			// A response without authInfo.tokenServicesUrl leaves the service null, which fails
			// just below.
			credentials.setTokenServiceUrl(JsonUtil.readNode(parser).path("authInfo").path("tokenServicesUrl")
					.getTextValue());
			parser.close();
		}
		if (credentials.getTokenServiceUrl() == null)
			throw new EsriSecurityException(INVALID_CREDENTIALS, "No token service for " + config.url, null);
		return credentials.getTokenServiceUrl();
	}

	/**
	 * POSTs a token request (generateToken or OAuth) and reads the token it answers with. A refusal
	 * is an EsriSecurityException.
	 */
	public static TokenTaskResult requestToken(String url, Map params) throws IOException {
		TokenTaskResult result;
		try {
			JsonParser parser = JsonRequestHandler.execute(url, params, true, null);
			result = TokenTaskResult.fromJson(parser);
			parser.close();
		} catch (EsriServiceException e) {
			// A service error in answer to the token request is reported as invalid credentials.
			throw new EsriSecurityException(INVALID_CREDENTIALS, e.getMessage(), e);
		}
		if (result.getAccessToken() == null)
			throw new EsriSecurityException(INVALID_CREDENTIALS, "No token from " + url, null);
		return result;
	}

	/** True when the credentials can get a new token: from a user and password, or a refresh token. */
	protected static boolean isTokenRetryAllowed(RequestConfig config) {
		UserCredentials credentials = config == null ? null : config.credentials;
		// Only TOKEN authentication qualifies, and only with something to get a new token from; a
		// bare token cannot be renewed.
		return credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN
				&& (credentials.getPassword() != null || credentials.getRefreshToken() != null);
	}

	/** Drops the token of the credentials, so the next fetchToken gets a new one. */
	protected static void refreshToken(RequestConfig config, int trial) {
		if (isTokenRetryAllowed(config))
			synchronized (config.credentials) {
				config.credentials.setUserToken(null, 0);
			}
	}

	/**
	 * Looks for an error in a JSON response, with the parser on its first token. A token error
	 * (498 invalid, 499 required, 401, 403) gives the URL to request again once the token is
	 * renewed, if the credentials can renew it, or else sets error[0]. Other errors are thrown as
	 * EsriServiceException. Null when there is nothing to request again.
	 */
	protected static String handleJsonResponse(String json, JsonParser parser, String url,
			EsriSecurityException[] error, int trial, RequestConfig config) throws IOException {
		// A cheap text check first, so responses without an error member are not parsed.
		if (json == null || !json.contains("\"error\""))
			return null;
		EsriServiceException serviceError = EsriServiceException.fromJson(parser);
		if (serviceError == null)
			return null;
		int code = serviceError.getCode();
		// Only the token and authorization codes are handled here; any other error code is thrown
		// as it is.
		if (code != 498 && code != 499 && code != 401 && code != 403)
			throw serviceError;
		// The retry is offered only when trial is 1; on any later trial the failure goes to
		// error[0] instead, so the request is not repeated endlessly.
		if (trial == 1 && isTokenRetryAllowed(config)) {
			refreshToken(config, trial);
			return url;
		}
		// 498 means the token itself was rejected; the other codes mean the credentials were
		// missing or wrong. error[0] is how the caller learns of it, since null is returned here
		// just as when there is no error.
		error[0] = new EsriSecurityException(code == 498 ? INVALID_TOKEN : INVALID_CREDENTIALS,
				serviceError.getMessage(), serviceError);
		return null;
	}

	/** Rethrows the throwable unchanged, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is what gets thrown; the
		// RuntimeException return type lets a caller write throw rethrow(e).
		throw (T) thrown;
	}
}
