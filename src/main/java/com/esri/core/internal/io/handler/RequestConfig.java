/*
 * Pairs a service URL with the credentials a request is made with; JsonRequestHandler reads the
 * credentials to choose between adding a token and HTTP sign-in.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;

/**
 * What a request is made for: the service URL and the credentials it goes with. The credentials
 * are the caller's own, so a token generated for them is kept for later requests.
 */
public class RequestConfig {

	final String url;
	/**
	 * May be null, in which case no sign-in is made.
	 */
	final UserCredentials credentials;

	private RequestConfig(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
	}

	public static RequestConfig create(String url, UserCredentials credentials) {
		return new RequestConfig(url, credentials);
	}
}
