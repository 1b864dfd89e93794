/*
 * Holds a text value and writes or reads it as a JSON string.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.TextNode;

/** A text parameter. */
public class GPString extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String value;

	public GPString(String paramName) {
		super(paramName);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	JsonNode toValue() {
		// Null when unset, so the input is sent with a null value; generateValueParams sends set
		// text unquoted.
		return value == null ? null : TextNode.valueOf(value);
	}

	@Override
	void fromValue(JsonNode value) {
		// asText also accepts a number or a boolean, so 5 becomes "5".
		this.value = value.asText();
	}
}
