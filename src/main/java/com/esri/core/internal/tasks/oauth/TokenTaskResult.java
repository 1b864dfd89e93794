/*
 * Holds the token and its companions, as read by fromJson from a parser placed before or on the
 * first token. read walks the fields of an object in order and descends into nested objects.
 * Fields found at any depth therefore fill the same result, and a later field overwrites an
 * earlier one of the same name.
 */
package com.esri.core.internal.tasks.oauth;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A token a token service issued: the token, when it expires, the refresh token and the user.
 */
public class TokenTaskResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessToken;
	private long expires;
	private String refreshToken;
	private String userName;

	public String getAccessToken() {
		return accessToken;
	}

	/** When the token expires, in epoch milliseconds; 0 when not told. */
	public long getExpires() {
		return expires;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Reads an OAuth answer (access_token, expires_in seconds, refresh_token, username, also
	 * inside an object such as a registered device's deviceToken) or a generateToken answer
	 * (token, expires in epoch milliseconds), from the parser's first token.
	 */
	public static TokenTaskResult fromJson(JsonParser parser) throws IOException {
		TokenTaskResult result = new TokenTaskResult();
		// A freshly created parser has no current token yet, so it is advanced once.
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		// Any answer that is not an object leaves every field unset, with expires at 0.
		if (parser.getCurrentToken() == JsonToken.START_OBJECT)
			result.read(parser);
		return result;
	}

	private void read(JsonParser parser) throws IOException {
		// The loop ends at END_OBJECT, so a nested call returns after its own object and the outer
		// loop resumes with the next field.
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			JsonToken value = parser.nextToken();
			// A nested object such as deviceToken is read into this same result.
			if (value == JsonToken.START_OBJECT)
				read(parser);
			else if ("access_token".equals(name) || "token".equals(name))
				accessToken = parser.getText();
			else if ("expires_in".equals(name))
				expires = System.currentTimeMillis() + parser.getValueAsLong() * 1000;
			else if ("expires".equals(name))
				expires = parser.getValueAsLong();
			else if ("refresh_token".equals(name))
				refreshToken = parser.getText();
			else if ("username".equals(name))
				userName = parser.getText();
			else
				parser.skipChildren();
		}
	}
}
