/*
 * Holds a whole number and writes or reads it as a bare JSON number.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.IntNode;

/** A whole number parameter. */
public class GPLong extends GPParameter {

	private static final long serialVersionUID = 1L;

	private int value;

	public GPLong(String paramName) {
		super(paramName);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	JsonNode toValue() {
		// An unset value is sent as 0, the field's starting value.
		return IntNode.valueOf(value);
	}

	@Override
	void fromValue(JsonNode value) {
		// asInt also converts numeric text, and gives 0 for what it cannot convert.
		this.value = value.asInt();
	}
}
