/*
 * Carries an error either from a server's JSON or from a local exception, and turns it into one
 * throwable for listeners. fromJson walks the parser token by token instead of building a tree.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An error a server job reported, {"code":…,"message":…,"details":[…]}, or a local failure, with
 * the throwable that tells a listener of it.
 */
public class ServerError {

	private int code;
	private String message;
	private Throwable throwable;

	public ServerError(String message) {
		this.message = message;
	}

	public ServerError(Exception e) {
		this(e.getMessage());
		throwable = e;
	}

	/**
	 * The error object at the parser (on its start or not yet advanced), read up to its end; any
	 * other value gives an error of its text. The details follow the message.
	 */
	public static ServerError fromJson(JsonParser parser) throws IOException {
		if (!JsonUtil.isObjectStart(parser)) {
			// Any non-object value, such as a bare string, becomes the message; skipChildren then
			// passes over it if it is an array.
			ServerError error = new ServerError(parser.getText());
			parser.skipChildren();
			return error;
		}
		ServerError error = new ServerError("");
		StringBuilder message = new StringBuilder();
		// The loop runs while field names follow and stops at the object's END_OBJECT.
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			JsonToken value = parser.nextToken();
			if ("code".equals(name))
				error.code = parser.getValueAsInt();
			else if ("message".equals(name) || "description".equals(name))
				message.insert(0, parser.getText());
			else if ("details".equals(name) && value == JsonToken.START_ARRAY)
				while (parser.nextToken() != JsonToken.END_ARRAY)
					message.append(' ').append(parser.getText());
			else
				parser.skipChildren();
		}
		error.message = message.toString().trim();
		return error;
	}

	/** The local exception, else a service exception with the server's code and message. */
	public Throwable getThrowable() {
		// A new exception is built on each call when no local one is held.
		return throwable != null ? throwable : new EsriServiceException(code, message);
	}
}
