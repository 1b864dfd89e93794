/*
 * Reads a field description from a JSON tree and keeps it as plain values. fromJson maps the REST
 * type name to a numeric code by looking it up in two parallel arrays, TYPES and CODES, and fills
 * defaults for keys that are absent.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A field of a layer or table, read from its REST JSON. The type is a code: 10 small integer,
 * 20 integer, 25 single, 30 double, 40 string, 50 date, 60 geometry, 70 blob, 80 object id,
 * 90 global id, 100 GUID, 110 raster, 120 XML, -1 any other.
 */
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * TYPES[i] pairs with CODES[i], so both arrays must be changed together and stay the same
	 * length.
	 */
	private static final String[] TYPES = { "SmallInteger", "Integer", "Single", "Double", "String", "Date",
			"Geometry", "Blob", "OID", "GlobalID", "GUID", "Raster", "XML" };
	private static final int[] CODES = { 10, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120 };

	private String name;
	private String alias;
	private int fieldType = -1;
	private int length;
	private boolean editable;
	private boolean nullable;
	private Domain domain;

	/** Reads {"name","type","alias","length","editable","nullable","domain"}; the parser is left at its end. */
	public static Field fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		Field field = new Field();
		field.name = json.path("name").getTextValue();
		// An alias that is missing or not text falls back to the field's name.
		field.alias = json.path("alias").isTextual() ? json.path("alias").getTextValue() : field.name;
		// Each name is prefixed before comparing: "esriFieldTypeDouble" matches i = 3 and gives
		// 30, while an unknown or missing type leaves -1.
		for (int i = 0; i < TYPES.length; i++)
			if (("esriFieldType" + TYPES[i]).equals(json.path("type").getTextValue()))
				field.fieldType = CODES[i];
		field.length = json.path("length").asInt();
		field.editable = json.path("editable").asBoolean();
		// A missing nullable counts as true, while a missing editable reads as false and a missing
		// length as 0.
		field.nullable = json.path("nullable").asBoolean(true);
		field.domain = Domain.fromJson(json.path("domain"));
		return field;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public int getFieldType() {
		return fieldType;
	}

	public int getLength() {
		return length;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isNullable() {
		return nullable;
	}

	/** The field's coded value or inherited domain; null for none (or a range domain). */
	public Domain getDomain() {
		return domain;
	}
}
