/*
 * Each constructor fixes the endpoint and fills an ordered map of form parameters for one kind of
 * token request. generateRequestParams hands out a copy, so a caller that changes the map leaves
 * the stored request unchanged. createAuthorizeUrl builds the sign-in page that comes before the
 * authorization code grant, whose code is then passed to the four-argument constructor.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OAuth token request to a portal: an app signing in with its secret, a device registering
 * for an app, or a user's authorization code exchanged for a token.
 */
public class GetTokenTaskParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final String operation;
	/**
	 * Filled only in the constructors, in the order the parameters are sent.
	 */
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	/** An app: the client credentials grant. */
	public GetTokenTaskParameters(String clientId, String clientSecret) {
		operation = "token";
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("grant_type", "client_credentials");
	}

	/** A device registering for the app, which gets a token for it. */
	public GetTokenTaskParameters(String clientId) {
		operation = "registerDevice";
		params.put("client_id", clientId);
	}

	/** A user: the authorization code grant, with the redirect URI the code was sent to. */
	public GetTokenTaskParameters(String authCode, String clientId, String state, String redirectUri) {
		operation = "token";
		params.put("client_id", clientId);
		params.put("grant_type", "authorization_code");
		params.put("code", authCode);
		params.put("redirect_uri", redirectUri);
	}

	/** The OAuth endpoint under {sharing}/oauth2/ that takes this request. */
	public String getOperation() {
		return operation;
	}

	@Override
	public Map generateRequestParams() {
		// A fresh copy on each call, so later changes to the returned map never reach this
		// request.
		return new LinkedHashMap<String, String>(params);
	}

	@Override
	public boolean validate() {
		// Only the client id is checked, so the grant-specific values such as the secret or code
		// may still be null.
		return params.get("client_id") != null;
	}

	/** The page where a user signs in and the portal hands out an authorization code for the app. */
	public static String createAuthorizeUrl(String sharingUrl, String clientId, String state, String redirectUri) {
		try {
			// Each value is form-encoded as UTF-8, so a space becomes "+". The state parameter is
			// left out when it is null.
			return sharingUrl + "/oauth2/authorize?client_id=" + URLEncoder.encode(clientId, "UTF-8")
					+ "&response_type=code" + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8"))
					+ "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected.
			throw new IllegalStateException(e);
		}
	}
}
