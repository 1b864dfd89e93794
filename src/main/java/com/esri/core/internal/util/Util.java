/*
 * Generators come from JsonUtil's shared factory. A symbol is read by first reading the whole
 * value into a tree with JsonUtil.readNode and then handing that tree to SymbolHelper. Each write
 * helper emits one named field into an object the generator has open. toDrawingTool separately
 * maps a geometry type to the feature template drawing tool.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.Writer;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * JSON writing helpers shared by the renderers. The write helpers turn Jackson's IOException into
 * an unchecked one, since their callers declare none.
 */
public final class Util {

	private Util() {
	}

	public static JsonGenerator createJsonGenerator(Writer writer) {
		return JsonUtil.createGenerator(writer);
	}

	/** The template drawing tool that draws a geometry of the given type. */
	public static FeatureTemplate.DRAWING_TOOL toDrawingTool(Geometry.Type type) {
		// Null gives NONE, as does every type not listed below, such as UNKNOWN.
		if (type == null)
			return FeatureTemplate.DRAWING_TOOL.NONE;
		switch (type) {
		case POINT:
		// Points and multipoints both use the point tool, and LINE and POLYLINE both use the line
		// tool.
		case MULTIPOINT:
			return FeatureTemplate.DRAWING_TOOL.POINT;
		case LINE:
		case POLYLINE:
			return FeatureTemplate.DRAWING_TOOL.LINE;
		case ENVELOPE:
			return FeatureTemplate.DRAWING_TOOL.RECTANGLE;
		case POLYGON:
			return FeatureTemplate.DRAWING_TOOL.POLYGON;
		default:
			return FeatureTemplate.DRAWING_TOOL.NONE;
		}
	}

	/** Reads the symbol at the parser, which may not have been advanced yet. */
	public static Symbol parseSymbol(JsonParser parser) throws IOException {
		JsonNode node = JsonUtil.readNode(parser);
		// A missing value or a JSON null gives null without calling SymbolHelper.
		return node == null || node.isNull() ? null : SymbolHelper.parseSymbol(node);
	}

	public static String readString(JsonNode json, String fieldName) {
		JsonNode node = json == null ? null : json.get(fieldName);
		// getValueAsText turns a scalar into text, so 5 becomes "5". A missing field or a JSON
		// null gives null.
		return node == null || node.isNull() ? null : node.getValueAsText();
	}

	/**
	 * The generator must be inside an object, because each writer emits a field name before its
	 * value.
	 */
	public static void writeString(JsonGenerator jg, String fieldName, String value) {
		try {
			jg.writeStringField(fieldName, value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void writeDouble(JsonGenerator jg, String fieldName, double value) {
		try {
			jg.writeNumberField(fieldName, value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * values must not be null. The numbers are written as [1,2,3] under the field name, and an
	 * empty array as [].
	 */
	public static void writeIntArray(JsonGenerator jg, String fieldName, int[] values) {
		try {
			jg.writeArrayFieldStart(fieldName);
			for (int value : values)
				jg.writeNumber(value);
			jg.writeEndArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void writeStringArray(JsonGenerator jg, String fieldName, String[] values) {
		try {
			jg.writeArrayFieldStart(fieldName);
			for (String value : values)
				jg.writeString(value);
			jg.writeEndArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
