/*
 * Unchecked exception for a service error or an unusable response, with a parser-based reader for
 * the REST error object. fromJson walks the top-level fields of the response and skips every one
 * but an "error" object. It then builds the exception from that object's code, message and
 * details.
 */
package com.esri.core.io;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An error a service answered with, {"error":{"code":…,"message":…,"details":[…]}}, or a response
 * that could not be used.
 */
public class EsriServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * 0 when the error gave no code or the exception was made from a message alone.
	 */
	private final int code;

	public EsriServiceException(String message) {
		this(0, message);
	}

	public EsriServiceException(int code, String message) {
		// A null message becomes "", so getMessage never returns null.
		super(message == null ? "" : message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The error of a service response, read from its start; null when the response holds no
	 * error. The details follow the message.
	 */
	public static EsriServiceException fromJson(JsonParser parser) throws IOException {
		// Anything but an object, such as an array response, holds no error.
		if (!JsonUtil.isObjectStart(parser))
			return null;
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			// A field named error whose value is not an object is skipped, with its children, like
			// any other field.
			if (parser.nextToken() != JsonToken.START_OBJECT || !"error".equals(name)) {
				parser.skipChildren();
				continue;
			}
			int code = 0;
			StringBuilder message = new StringBuilder();
			// This loop stops at the error object's END_OBJECT.
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String field = parser.getCurrentName();
				JsonToken value = parser.nextToken();
				if ("code".equals(field))
					code = parser.getValueAsInt();
				else if ("message".equals(field))
					message.insert(0, parser.getText());
				else if ("details".equals(field) && value == JsonToken.START_ARRAY)
					while (parser.nextToken() != JsonToken.END_ARRAY)
						message.append(' ').append(parser.getText());
				else
					parser.skipChildren();
			}
			// trim removes the leading space that details leave when there is no message, so " a"
			// becomes "a". The parser is left inside the response, just after the error object.
			return new EsriServiceException(code, message.toString().trim());
		}
		return null;
	}
}
