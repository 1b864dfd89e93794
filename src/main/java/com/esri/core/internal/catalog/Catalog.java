/*
 * Holds what every catalog request needs: the portal's base address without a trailing slash, an
 * optional token and an optional listener. getUser builds the community users address from that
 * base and reads the user from the JSON response.
 */
package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.ResponseListener;

import java.util.HashMap;

/**
 * A session with a portal's catalog (its sharing API): the portal's URL, the token requests go
 * with, and the listener thumbnail responses are shown to.
 */
public class Catalog {

	private final String url;
	private final String userToken;
	private final ResponseListener listener;

	/** The catalog of the portal at the URL (before "/sharing"), anonymous when the token is null. */
	public Catalog(String url, String userToken) {
		this(url, userToken, null);
	}

	public Catalog(String url, String userToken, ResponseListener listener) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.userToken = userToken;
		this.listener = listener;
	}

	/** The user of the name, with the groups the portal lists for the user. */
	public User getUser(String name) throws CatalogException {
		HashMap params = new HashMap();
		// Without a token the request goes anonymously, with no token parameter.
		if (userToken != null)
			params.put("token", userToken);
		try {
			User user = new User();
			user.fromJson(JsonRequestHandler.openParser(url + "/sharing/community/users/" + name, params), null,
					this);
			return user;
		} catch (Exception e) {
			throw new CatalogException("Unable to load the user " + name + ": " + e.getMessage());
		}
	}

	public String getUrl() {
		return url;
	}

	public String getUserToken() {
		return userToken;
	}

	public ResponseListener getListener() {
		return listener;
	}
}
