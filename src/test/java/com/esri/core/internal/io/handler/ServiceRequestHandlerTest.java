/*
 * Drives ServiceRequestHandler, JsonRequestHandler and the OAuth token classes against
 * StandInServer's sharing and GIS endpoints over HTTP and HTTPS. The UserCredentials that user()
 * builds carry a name and password with TOKEN authentication. The handler fetches a token on first
 * use, stores it in those credentials, reuses it, and renews it when it is stale or expired, so
 * the tests read the credentials after each call to see what changed. Refusals surface as
 * EsriSecurityException and service error replies as EsriServiceException, each carrying the code
 * the server sent.
 */
package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.TokenTaskResult;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import server.StandInServer;

public class ServiceRequestHandlerTest {

	/**
	 * Endpoint that answers with the signed-in user's JSON, which shows whose token was sent.
	 */
	private static final String SELF = "/sharing/rest/community/self";
	/**
	 * A file under the output directory that can only be read with a token.
	 */
	private static final String FILE = "/gis/rest/directories/output/parcels.csv";

	@Test
	public void tokenSecuredResourceIsReadWithATokenAndRefusedWithout() throws Exception {
		String url = StandInServer.https() + SELF;
		UserCredentials surveyor = user("surveyor", "plots-2016");
		// With no stored token, this first call finds the token service, gets a token for the
		// account, then reads the resource.
		assertEquals("surveyor", userOf(ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, surveyor))));
		// the token service was found through sharing/rest/info, and the token is kept for later requests
		assertEquals(StandInServer.https() + "/sharing/rest/generateToken", surveyor.getTokenServiceUrl());
		String token = surveyor.getToken();
		assertEquals("surveyor", userOf(ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, surveyor))));
		// The second request reused the stored token instead of fetching a new one.
		assertEquals(token, surveyor.getToken());
		// a token the server no longer knows is renewed once
		surveyor.setUserToken("stale", 0);
		// The server refuses "stale"; the handler gets a new token with the stored account and
		// repeats the request once.
		assertEquals("surveyor", userOf(ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, surveyor))));
		assertNotEquals("stale", surveyor.getToken());

		// No credentials and a wrong password both give -10001.
		assertRefused(-10001, url, null);
		assertRefused(-10001, url, user("surveyor", "wrong"));
		// A token with no account behind it cannot be renewed, and that case gives -10002 instead.
		UserCredentials stale = new UserCredentials();
		stale.setUserToken("stale", 0);
		stale.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		assertRefused(-10002, url, stale);
	}

	@Test
	public void bytesAndRangesOfASecuredFile() throws Exception {
		String url = StandInServer.https() + FILE;
		UserCredentials registrar = user("registrar", "deeds-2016");
		byte[] file = read(ServiceRequestHandlerTest.class.getResourceAsStream("/server/data/output/parcels.csv"));
		// fetchBytes reads the whole body; openRangeStream starting at offset 33 returns bytes 33
		// to the end, compared with the same slice of the bundled file.
		assertArrayEquals(file, ServiceRequestHandler.fetchBytes(url, null, RequestConfig.create(url, registrar)));
		assertArrayEquals(Arrays.copyOfRange(file, 33, file.length), read(ServiceRequestHandler.openRangeStream(url,
				null, 33, RequestConfig.create(url, registrar), null)));
		try {
			// With no RequestConfig no token is sent, so the file is refused.
			ServiceRequestHandler.fetchBytes(url, null);
			fail("read without a token");
		} catch (EsriSecurityException e) {
			assertEquals(-10001, e.getCode());
		}
	}

	@Test
	public void anImageRetriedWithANewTokenIsHandedOverOnceAndTextWhole() throws Exception {
		String url = StandInServer.https() + "/gis/sharing/rest/content/items/plot-register/info/thumbnail/plot-register.png";
		UserCredentials surveyor = user("surveyor", "plots-2016");
		// The stale token forces a retry with a new token before the image arrives.
		surveyor.setUserToken("stale", 0);
		Map<String, String> image = new HashMap<String, String>();
		image.put("f", "image");
		List<String> seen = new ArrayList<String>();
		// The listener records each response's content type; the single entry shows it is called
		// only for the successful retry, not for the refused first attempt.
		byte[] png = ServiceRequestHandler.fetchBytesWithListener(url, image, RequestConfig.create(url, surveyor), response -> {
			seen.add(response.getEntity().getContentType().getValue());
			return false;
		});
		assertEquals(Arrays.asList("image/png"), seen);
		// Byte 1 of a PNG file is 'P', part of the format's fixed signature.
		assertEquals('P', png[1]);
		// text that is not JSON
		assertTrue(new String(read(ServiceRequestHandler.openStream(StandInServer.https() + "/gis/arcgismobile.txt",
				image, null)), "UTF-8").startsWith("Land Records Portal"));
	}

	@Test
	public void redirectsAreFollowed() throws Exception {
		// the token services redirect plain HTTP to HTTPS: a GET is followed by the client, a POST sent again
		Map<String, String> params = json();
		params.put("client_id", "landrecords");
		params.put("response_type", "code");
		params.put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
		params.put("username", "registrar");
		params.put("password", "deeds-2016");
		// The GET to plain HTTP is redirected to HTTPS and followed; the JSON reply carries the
		// authorization code.
		String code = JsonUtil.readNode(JsonUtil.createParser(ServiceRequestHandler.openStream(
				StandInServer.http() + "/sharing/rest/oauth2/authorize", params, null))).path("code").getTextValue();
		assertTrue(code.length() > 10);

		String url = StandInServer.https() + SELF;
		UserCredentials surveyor = user("surveyor", "plots-2016");
		// Pointing the token service at plain HTTP makes the token POST get redirected, so it must
		// be sent again to HTTPS.
		surveyor.setTokenServiceUrl(StandInServer.http() + "/gis/tokens/generateToken");
		assertEquals("surveyor", userOf(ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, surveyor))));
	}

	@Test
	public void serviceErrorsAreThrown() throws Exception {
		Map<String, String> params = json();
		params.put("username", "surveyor");
		params.put("password", "wrong");
		try {
			// The error body from generateToken becomes an EsriServiceException carrying code 400
			// and the server's message.
			ServiceRequestHandler.openStream(StandInServer.https() + "/sharing/rest/generateToken", params, null);
			fail("token for a wrong password");
		} catch (EsriServiceException e) {
			assertEquals(400, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Invalid username or password"));
		}
		try {
			// With empty parameters and no client_id, the server's message becomes the exception
			// message.
			JsonRequestHandler.sendRequest(StandInServer.https() + "/sharing/rest/oauth2/token", new HashMap(), null);
			fail("token for no app");
		} catch (EsriServiceException e) {
			assertEquals("Invalid client_id", e.getMessage());
		}
	}

	@Test
	public void oauthCodeSignsInAndTheTokenIsRenewed() throws Exception {
		String sharing = StandInServer.https() + "/sharing/rest";
		Map<String, String> signIn = new HashMap<String, String>();
		signIn.put("username", "registrar");
		signIn.put("password", "deeds-2016");
		// Posting the account to the authorize URL returns a JSON reply whose code member is used
		// below.
		String authorize = GetTokenTaskParameters.createAuthorizeUrl(sharing, "landrecords", "s1", "urn:ietf:wg:oauth:2.0:oob");
		String code = JsonUtil.readNode(JsonRequestHandler.sendRequest(authorize, signIn, null)).path("code").getTextValue();

		// The task reports through a TaskListener; this future bridges that callback so the test
		// can wait for it, at most ten seconds.
		final CompletableFuture<TokenTaskResult> done = new CompletableFuture<TokenTaskResult>();
		TaskExecutors.executor.submit(new GetTokenTask(new GetTokenTaskParameters(code, "landrecords", "s1",
				"urn:ietf:wg:oauth:2.0:oob"), sharing, new TaskListener<TokenTaskResult>() {
			@Override
			public void onCompletion(short id, TokenTaskResult result) {
				done.complete(result);
			}

			@Override
			public void onError(Throwable e) {
				done.completeExceptionally(e);
			}
		}));
		// Turns the token result into UserCredentials tied to the sharing URL, the app and the
		// redirect URI.
		UserCredentials registrar = TokenResponseParser.createCredentials(sharing, "landrecords",
				"urn:ietf:wg:oauth:2.0:oob", done.get(10, TimeUnit.SECONDS));
		assertEquals("registrar", registrar.getUserName());
		String url = sharing + "/community/self";
		assertEquals("registrar", userOf(ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, registrar))));

		// an expired token is renewed with the refresh token
		String token = registrar.getToken();
		registrar.setUserToken(token, 1);
		assertEquals("registrar", userOf(ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, registrar))));
		// A new token has replaced the old one.
		assertNotEquals(token, registrar.getToken());

		// a code is good once
		try {
			// call() runs the task on the test thread with no listener, so the refusal of the
			// reused code is thrown directly.
			new GetTokenTask(new GetTokenTaskParameters(code, "landrecords", "s1", "urn:ietf:wg:oauth:2.0:oob"), sharing,
					null).call();
			fail("a code used twice");
		} catch (EsriSecurityException e) {
			assertEquals(-10001, e.getCode());
		}
	}

	/**
	 * Passes only if openStream refuses with exactly the given security code.
	 */
	private static void assertRefused(int code, String url, UserCredentials credentials) {
		try {
			ServiceRequestHandler.openStream(url, json(), RequestConfig.create(url, credentials));
			fail("read without a valid token");
		} catch (EsriSecurityException e) {
			assertEquals(code, e.getCode());
		}
	}

	/**
	 * An account with TOKEN authentication, so the handler obtains tokens itself.
	 */
	private static UserCredentials user(String name, String password) {
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount(name, password);
		credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		return credentials;
	}

	private static Map<String, String> json() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		return params;
	}

	private static String userOf(InputStream in) throws IOException {
		// path() gives a missing node rather than null, so a reply without username yields null
		// here instead of throwing.
		return JsonUtil.readNode(JsonUtil.createParser(in)).path("username").getTextValue();
	}

	/**
	 * Drains the stream in 4 KB reads and closes it.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
