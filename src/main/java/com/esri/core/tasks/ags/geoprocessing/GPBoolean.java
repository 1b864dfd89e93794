/*
 * Holds a boolean geoprocessing parameter and converts it to and from its JSON value through the
 * toValue and fromValue hooks of GPParameter.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.BooleanNode;

/** A true or false parameter. */
public class GPBoolean extends GPParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * The value is false until it is set or read.
	 */
	private boolean value;

	public GPBoolean(String paramName) {
		super(paramName);
	}

	public boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	@Override
	JsonNode toValue() {
		return BooleanNode.valueOf(value);
	}

	@Override
	void fromValue(JsonNode value) {
		// asBoolean converts leniently; for example, the text "true" gives true.
		this.value = value.asBoolean();
	}
}
