/*
 * Maps each slope treatment to the number written into a renderer's JSON.
 */
package com.esri.core.map;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;

/**
 * How a hillshade treats the slope of the surface; written as the renderer's "slopeType".
 */
public enum SlopeType {
	NONE(0), DEGREE(1), PERCENT_RISE(2), SCALED(3);

	private final int value;

	SlopeType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** Writes this slope type into the object the generator has open. */
	public void toJson(JsonGenerator jg) {
		// writeNumberField needs an open object, and SCALED writes "slopeType":3; an IOException
		// comes out unchecked as IllegalStateException.
		try {
			jg.writeNumberField("slopeType", value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
