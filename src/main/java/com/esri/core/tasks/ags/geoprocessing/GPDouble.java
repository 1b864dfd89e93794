/*
 * Holds a number parameter and converts it to and from a JSON number through the toValue and
 * fromValue hooks of GPParameter.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.DoubleNode;

/** A number parameter. */
public class GPDouble extends GPParameter {

	private static final long serialVersionUID = 1L;

	private double value;

	public GPDouble(String paramName) {
		super(paramName);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	@Override
	JsonNode toValue() {
		return DoubleNode.valueOf(value);
	}

	@Override
	void fromValue(JsonNode value) {
		// asDouble converts text such as "2.5" and gives 0.0 for anything it cannot read.
		this.value = value.asDouble();
	}
}
