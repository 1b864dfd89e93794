/*
 * Holds a date parameter and converts it to and from a JSON number of epoch milliseconds through
 * the toValue and fromValue hooks of GPParameter.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Date;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.LongNode;

/** A date parameter, in REST JSON the milliseconds since 1970 (UTC). */
public class GPDate extends GPParameter {

	private static final long serialVersionUID = 1L;

	private Date value;

	public GPDate(String paramName) {
		super(paramName);
	}

	public Date getValue() {
		return value;
	}

	public void setValue(Date value) {
		this.value = value;
	}

	@Override
	JsonNode toValue() {
		// For example, a Date one second after the epoch is written as 1000; an unset date gives
		// null.
		return value == null ? null : LongNode.valueOf(value.getTime());
	}

	@Override
	void fromValue(JsonNode value) {
		// asLong gives 0 for text it cannot parse, so such a value becomes the epoch itself.
		this.value = new Date(value.asLong());
	}
}
