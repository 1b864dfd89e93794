/*
 * Mutable holder of how requests authenticate. It keeps the authentication type, a user name and
 * password, a token with its expiry and the service that issues tokens, and the OAuth client id
 * and refresh token used to renew a token. setUserAccount resets the token, because a token
 * belongs to the user it was generated for. getCopy gives an independent copy through clone.
 */
package com.esri.core.io;

import java.io.Serializable;

/**
 * Who requests are made as: a user name and password, from which tokens are generated or which
 * go into HTTP authentication, or a token given by its issuer. A token generated for the user is
 * kept here until it expires.
 */
public class UserCredentials implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** How the credentials go with a request: not at all, as a token, or as HTTP authentication. */
	public enum AuthenticationType {
		NONE, TOKEN, HTTP
	}

	/**
	 * NONE until setAuthenticationType is called. Setting an account or a token does not change
	 * the type.
	 */
	private AuthenticationType authenticationType = AuthenticationType.NONE;
	private String userName;
	private String password;
	private String token;
	/**
	 * Epoch milliseconds, where 0 means unknown; setUserAccount also leaves 0.
	 */
	private long tokenExpires;
	private String tokenServiceUrl;
	private String clientId;
	private String refreshToken;

	/** Sets the user; a token generated for another user is dropped. */
	public void setUserAccount(String userName, String password) {
		this.userName = userName;
		this.password = password;
		// Clears both the token and its expiry, so a new account never goes out with the previous
		// user's token.
		setUserToken(null, 0);
	}

	/** Sets the token and when it expires (epoch milliseconds, 0 when unknown). */
	public void setUserToken(String token, long expires) {
		this.token = token;
		this.tokenExpires = expires;
	}

	/** The app and refresh token an OAuth token is renewed with. */
	public void setRefreshToken(String clientId, String refreshToken) {
		this.clientId = clientId;
		this.refreshToken = refreshToken;
	}

	public AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	public long getTokenExpires() {
		return tokenExpires;
	}

	public String getTokenServiceUrl() {
		return tokenServiceUrl;
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		this.tokenServiceUrl = tokenServiceUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public UserCredentials getCopy() {
		try {
			// Object.clone copies each field. All fields are strings, an enum or a long, so
			// changing the copy's fields leaves this object unchanged.
			return (UserCredentials) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// The password is left out and the token is reported only as set or none, so this text
		// never contains either.
		return "UserCredentials [authenticationType=" + authenticationType + ", userName=" + userName
				+ ", tokenServiceUrl=" + tokenServiceUrl + ", token=" + (token == null ? "none" : "set") + "]";
	}
}
