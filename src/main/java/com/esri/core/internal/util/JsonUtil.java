package com.esri.core.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Parsers and generators over one shared factory, and the checks the JSON readers start with.
 */
public final class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	public static final JsonFactory factory = MAPPER.getJsonFactory();

	private JsonUtil() {
	}

	/** A parser over the text, not yet advanced; null for null text. */
	public static JsonParser createParser(String json) throws IOException {
		return json == null ? null : factory.createJsonParser(json);
	}

	public static JsonParser createParser(InputStream in) throws IOException {
		return in == null ? null : factory.createJsonParser(in);
	}

	public static JsonParser createParser(byte[] json) throws IOException {
		return json == null ? null : factory.createJsonParser(json);
	}

	public static JsonGenerator createGenerator(Writer writer) {
		try {
			return factory.createJsonGenerator(writer);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the parser stands on the start of an object; a parser that was not advanced yet
	 * is moved to its first token first.
	 */
	public static boolean isObjectStart(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}

	/** The value at the parser as a tree; a parser that was not advanced yet starts at its first token. */
	public static JsonNode readNode(JsonParser parser) throws IOException {
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return MAPPER.readTree(parser);
	}
}
