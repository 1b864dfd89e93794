/*
 * Turns the result of an OAuth token exchange into UserCredentials of the TOKEN type.
 * JsonRequestHandler then adds that token to each request as the token parameter.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.TokenTaskResult;
import com.esri.core.io.UserCredentials;

/**
 * Makes the credentials an OAuth sign-in ends with.
 */
public final class TokenResponseParser {

	private TokenResponseParser() {
	}

	/**
	 * Token credentials for the user (none for an app) of the result. A refresh token, if given,
	 * renews the token at the portal's token endpoint when it expires; the redirect URI is needed
	 * only to get the code, not to renew.
	 */
	public static UserCredentials createCredentials(String sharingUrl, String clientId, String redirectUri,
			TokenTaskResult result) {
		UserCredentials credentials = new UserCredentials();
		// No password is set: the exchange gives a token, not a password.
		credentials.setUserAccount(result.getUserName(), null);
		credentials.setUserToken(result.getAccessToken(), result.getExpires());
		credentials.setRefreshToken(clientId, result.getRefreshToken());
		// The sharing URL plus /oauth2/token, so a sharing URL ending in /sharing/rest gives a
		// token endpoint ending in /sharing/rest/oauth2/token.
		credentials.setTokenServiceUrl(sharingUrl + "/oauth2/token");
		credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		return credentials;
	}
}
