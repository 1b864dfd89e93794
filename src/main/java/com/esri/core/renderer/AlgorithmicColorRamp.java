/*
 * Reads and writes a colour ramp given by two colours and an algorithm name, on top of what
 * ColorRamp itself reads and writes. Colours are integer arrays of whatever length the JSON gives.
 * Fields missing on reading are left out again on writing.
 */
package com.esri.core.renderer;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A ramp between two colours, each [r, g, b, a], interpolated by the named algorithm.
 */
public class AlgorithmicColorRamp extends ColorRamp {

	private int[] fromColor;
	private int[] toColor;
	private String algorithm;

	public AlgorithmicColorRamp(JsonNode json) {
		super(json);
		fromColor = readColor(json.get("fromColor"));
		toColor = readColor(json.get("toColor"));
		JsonNode node = json.get("algorithm");
		// JSON null and a missing field both leave algorithm null, so it is not written back.
		algorithm = node == null || node.isNull() ? null : node.getTextValue();
	}

	private static int[] readColor(JsonNode node) {
		// A missing or non-array colour gives null, for example a colour given as a string.
		if (node == null || !node.isArray())
			return null;
		int[] color = new int[node.size()];
		for (int i = 0; i < color.length; i++)
			color[i] = node.get(i).getIntValue();
		return color;
	}

	@Override
	protected void toJson(JsonGenerator jg) throws IOException {
		// The superclass fields come first, then the ramp's own, all inside the object the caller
		// has already opened.
		super.toJson(jg);
		writeColor(jg, "fromColor", fromColor);
		writeColor(jg, "toColor", toColor);
		if (algorithm != null)
			jg.writeStringField("algorithm", algorithm);
	}

	private static void writeColor(JsonGenerator jg, String name, int[] color) throws IOException {
		if (color == null)
			return;
		jg.writeArrayFieldStart(name);
		for (int c : color)
			jg.writeNumber(c);
		jg.writeEndArray();
	}
}
