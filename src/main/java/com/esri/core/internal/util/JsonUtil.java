/*
 * Wraps one shared Jackson ObjectMapper and its factory to make parsers and generators and to read
 * JSON into trees, maps and geometries. The readers accept a parser that was never advanced,
 * because readNode and isObjectStart first move it to its first token. The map readers build on
 * readNode, so each call consumes one whole value and leaves the parser on that value's last
 * token. Geometry parsing is handed to GeometryEngine. The text-level entry points turn Jackson's
 * IOException into IllegalArgumentException or IllegalStateException for callers that declare
 * none.
 */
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

	/**
	 * One mapper serves every tree read, map conversion and write here, and the public factory is
	 * the one this mapper owns. Parsers made here and trees read from them therefore share one
	 * configuration.
	 */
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
			// The IOException is rethrown unchecked so that callers such as
			// Util.createJsonGenerator need not declare it.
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
		// A fresh parser has no current token, so without this step the check would see null and
		// answer false even for text that starts with '{'.
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}

	/** The value at the parser as a tree; a parser that was not advanced yet starts at its first token. */
	public static JsonNode readNode(JsonParser parser) throws IOException {
		// readTree reads from the current token, so a parser that was never advanced must be moved
		// first. Callers treat a null tree as no value.
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		return MAPPER.readTree(parser);
	}

	/** The geometry at the parser with its spatial reference (GeometryEngine.jsonToGeometry). */
	public static com.esri.core.geometry.MapGeometry parseMapGeometry(JsonParser parser) throws IOException {
		return com.esri.core.geometry.GeometryEngine.jsonToGeometry(parser);
	}

	/** The type of a REST geometry type name such as esriGeometryPolygon; null for null. */
	public static com.esri.core.geometry.Geometry.Type toGeometryType(String name) {
		if (name == null)
			return null;
		try {
			// Only a leading prefix is removed because of the ^ anchor. "esriGeometryPolyline"
			// becomes "Polyline", then "POLYLINE" and Type.POLYLINE. A bare "polygon" also maps to
			// POLYGON, and a name with no matching constant gives UNKNOWN.
			return com.esri.core.geometry.Geometry.Type.valueOf(name.replaceFirst("^esriGeometry", "").toUpperCase());
		} catch (IllegalArgumentException e) {
			return com.esri.core.geometry.Geometry.Type.UNKNOWN;
		}
	}

	/**
	 * The object at the parser (not yet advanced, or on its start) as a map, whole numbers as
	 * Integer or Long; null when the value is no object. The parser is left at the object's end.
	 */
	@SuppressWarnings("unchecked")
	public static java.util.Map<String, Object> readAttributes(JsonParser parser) throws IOException {
		JsonNode node = readNode(parser);
		// Anything but an object, such as an array or a JSON null, gives null rather than an empty
		// map. attributesFromJson and parseAttributes turn that null into an empty result.
		return node == null || !node.isObject() ? null : MAPPER.treeToValue(node, java.util.Map.class);
	}

	/** Puts the attributes of the object at the parser into the map (see readAttributes). */
	@SuppressWarnings("unchecked")
	public static void parseAttributes(JsonParser parser, java.util.Map attributes) throws IOException {
		java.util.Map<String, Object> values = readAttributes(parser);
		// A value that is no object leaves the map unchanged. Keys already in the map under the
		// same name are overwritten.
		if (values != null)
			attributes.putAll(values);
	}

	/** The geometry at the parser without its spatial reference; null for a JSON null. */
	public static com.esri.core.geometry.Geometry parseGeometry(JsonParser parser) throws IOException {
		com.esri.core.geometry.MapGeometry geometry = parseMapGeometry(parser);
		// The spatial reference is dropped, and a null MapGeometry passes through as null.
		return geometry == null ? null : geometry.getGeometry();
	}

	/**
	 * The attributes of a JSON object text (see readAttributes); an empty map for null or empty
	 * text or for a value that is no object.
	 *
	 * @throws IllegalArgumentException for text that is not JSON
	 */
	public static java.util.Map<String, Object> attributesFromJson(String json) {
		java.util.Map<String, Object> attributes = null;
		// White space alone counts as empty, so "  " returns an empty map without creating a
		// parser.
		if (json != null && json.trim().length() > 0) {
			try {
				attributes = readAttributes(createParser(json));
			} catch (IOException e) {
				// Malformed text such as "{bad" surfaces as IllegalArgumentException, so callers
				// need not declare IOException.
				throw new IllegalArgumentException(e);
			}
		}
		// A new mutable LinkedHashMap is returned each time, so a caller may fill it. For "[1,2]",
		// readAttributes gives null and this empty map is returned.
		return attributes == null ? new java.util.LinkedHashMap<String, Object>() : attributes;
	}

	/** The attributes as a JSON object; dates and calendars as milliseconds since 1970. */
	public static String attributesToJson(java.util.Map attributes) throws IOException {
		return MAPPER.writeValueAsString(attributes);
	}

	/**
	 * The object at the parser (not yet advanced, or on its start) as a map, whole numbers as Long;
	 * null when the value is no object. The parser is left at the object's end.
	 */
	public static java.util.Map<String, Object> parseAttachmentInfo(JsonParser parser) throws IOException {
		JsonNode node = readNode(parser);
		if (node == null || !node.isObject())
			return null;
		java.util.Map<String, Object> info = new java.util.LinkedHashMap<String, Object>();
		// Field order follows the JSON and is kept by the LinkedHashMap.
		for (java.util.Iterator<String> names = node.getFieldNames(); names.hasNext();) {
			String name = names.next();
			JsonNode value = node.get(name);
			// Each value is typed by hand here instead of through the mapper. Whole numbers always
			// become Long, so {"id":5} gives 5L rather than Integer 5. Other numbers become Double
			// and booleans Boolean, a JSON null stays null, and strings give their text. Arrays
			// and objects give their JSON text, so [1,2] gives "[1,2]".
			info.put(name, value.isIntegralNumber() ? (Object) value.getLongValue()
					: value.isNumber() ? (Object) value.getDoubleValue()
					: value.isBoolean() ? (Object) value.getBooleanValue()
					: value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
		}
		return info;
	}
}
