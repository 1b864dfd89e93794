/*
 * Holds a distance with its units and writes or reads them as a {distance, units} JSON object.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/** A distance in units such as esriMeters: {distance, units}. */
public class GPLinearUnit extends GPParameter {

	private static final long serialVersionUID = 1L;

	private double distance;
	private String units;

	public GPLinearUnit(String paramName) {
		super(paramName);
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	@Override
	JsonNode toValue() {
		// Always returns an object, even when nothing was set: the distance is then 0 and the
		// units JSON null.
		ObjectNode value = JSON.createObjectNode();
		value.put("distance", distance);
		value.put("units", units);
		return value;
	}

	@Override
	void fromValue(JsonNode value) {
		// A missing distance reads as 0.0 and missing units as null, so a partial object still
		// loads.
		distance = value.path("distance").asDouble();
		units = value.path("units").getTextValue();
	}
}
