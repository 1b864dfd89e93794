/*
 * Reads one complete JSON value from a parser into a tree and keeps it with the URL it came from.
 * fromJson consumes and closes the parser. After that, the value is reached only through the tree
 * or its JSON text.
 */
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * A JSON value read from a URL, kept whole.
 */
public class JsonValue {

	private final String url;
	private final JsonNode value;

	private JsonValue(String url, JsonNode value) {
		this.url = url;
		this.value = value;
	}

	/** Reads the whole value at the parser (not yet advanced, or on its first token) and closes it. */
	public static JsonValue fromJson(JsonParser parser, String url) throws JsonParseException {
		// Any I/O failure is reported as a JsonParseException carrying the parser's location, so
		// callers handle a single exception type. Parse errors pass through unchanged.
		try {
			JsonNode value = JsonUtil.readNode(parser);
			// The parser is closed only after a successful read.
			parser.close();
			return new JsonValue(url, value);
		} catch (JsonParseException e) {
			throw e;
		} catch (IOException e) {
			throw new JsonParseException(e.getMessage(), parser.getCurrentLocation(), e);
		}
	}

	public String getUrl() {
		return url;
	}

	/** The value as a tree. */
	public JsonNode getValue() {
		return value;
	}

	/** The value as JSON text. */
	@Override
	public String toString() {
		return value.toString();
	}
}
