/*
 * Drives a portal's OAuth user, app and device sign-in flows, each of which reports through a
 * CallbackListener. Result turns that callback into a CompletableFuture the test can wait on. The
 * user flow is completed by a lambda that receives the authorize URL and answers with the code the
 * portal returns. Failures, whether a wrong secret or a sign-in page that throws, must reach the
 * listener's onError.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The OAuth sign-in flows of a portal, against the stand-in's token endpoints. */
public class PortalOAuthTest {

	private static final String APP = "landrecords";

	/** Stands in for the browser page where the user signs in: the portal answers with the code. */
	private static String signIn(String authorizeUrl, String user, String password) {
		// Posts the user name and password as a form to the authorize URL and returns the code
		// field of the JSON answer; an IOException is rethrown unchecked so the helper can be
		// called inside the lambda.
		Map<String, String> form = new HashMap<String, String>();
		form.put("username", user);
		form.put("password", password);
		try {
			return JsonUtil.readNode(JsonRequestHandler.sendRequest(authorizeUrl, form, null)).path("code").getTextValue();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * onCallback completes the future with the portal and onError completes it exceptionally, so a
	 * later get either returns the signed-in portal or throws an ExecutionException wrapping the
	 * error.
	 */
	private static final class Result extends CompletableFuture<Portal> implements CallbackListener<Portal> {
		@Override
		public void onCallback(Portal portal) {
			complete(portal);
		}

		@Override
		public void onError(Throwable e) {
			completeExceptionally(e);
		}

		Portal await() throws Exception {
			// Waits at most 30 seconds; a listener that is never called ends in a
			// TimeoutException, which assertFails does not catch.
			return get(30, TimeUnit.SECONDS);
		}
	}

	@Test
	public void aUserSignsInAndThePortalIsSignedIn() throws Exception {
		Portal portal = new Portal(PortalTest.url(), null);
		// A one-element array lets the lambda, which can only capture effectively final variables,
		// record the URL it was given.
		final String[] asked = new String[1];
		Result result = new Result();
		portal.doOAuthUserAuthenticate(APP, "s1", url -> signIn(asked[0] = url, "registrar", "deeds-2016"), result);
		Portal signedIn = result.await();
		// The authorize URL starts with the sharing API's oauth2 path followed by the client id.
		assertTrue(asked[0].startsWith(PortalTest.url() + "/sharing/rest/oauth2/authorize?client_id=landrecords"));
		UserCredentials credentials = signedIn.getCredentials();
		assertEquals(UserCredentials.AuthenticationType.TOKEN, credentials.getAuthenticationType());
		assertEquals("registrar", credentials.getUserName());
		assertEquals(APP, credentials.getClientId());
		assertEquals("M. Sani", signedIn.fetchUser().getFullName());
	}

	@Test
	public void anAppAndADeviceSignIn() throws Exception {
		Portal portal = new Portal(PortalTest.url(), null);
		Result app = new Result();
		portal.doOAuthAppAuthenticate(APP, "0f3c9d27e1b84a6c", app);
		// An app sign-in carries no user name.
		assertNull(app.await().getCredentials().getUserName());
		// the portal takes the app's token (it refuses a token it does not know)
		assertEquals("Land Records Portal", app.await().fetchPortalInfo().getPortalName());

		Result device = new Result();
		new Portal(PortalTest.url(), null).doOAuthDeviceAuthenticate(APP, device);
		// await on a completed future returns the same portal every time, so these repeated calls
		// start no new sign-in.
		assertEquals(APP, device.await().getCredentials().getClientId());
		assertTrue(device.await().getCredentials().getToken() != null);
	}

	@Test
	public void aFailedSignInIsReported() throws Exception {
		Result wrongSecret = new Result();
		new Portal(PortalTest.url(), null).doOAuthAppAuthenticate(APP, "guess", wrongSecret);
		assertFails(wrongSecret);
		Result closed = new Result();
		// The handler throws instead of returning a code, and the flow must report that to the
		// listener rather than let it escape.
		new Portal(PortalTest.url(), null).doOAuthUserAuthenticate(APP, "s1", url -> {
			throw new IllegalStateException("the user closed the sign-in page");
		}, closed);
		assertFails(closed);
	}

	/**
	 * Only an ExecutionException, meaning an error passed to onError, lets the test pass; a
	 * completed sign-in fails it.
	 */
	private static void assertFails(Result result) throws Exception {
		try {
			result.await();
			fail("signed in");
		} catch (ExecutionException e) {
			// reported to the listener
		}
	}
}
