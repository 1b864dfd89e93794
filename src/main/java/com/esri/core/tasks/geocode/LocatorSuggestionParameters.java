/*
 * Holds the text to complete and an optional location, distance and maximum, and turns them into
 * suggest request parameters. Only the text is required. The distance is sent only together with a
 * location, and a zero maximum leaves the limit to the service.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters for suggesting addresses from the beginning of a text, optionally near a location.
 */
public class LocatorSuggestionParameters extends ActionInput {
	private static final long serialVersionUID = 1L;

	private String text;
	private Point location;
	private SpatialReference inSR;
	/**
	 * Meters around the location; 0 leaves it to the service.
	 */
	private double distance;
	/**
	 * 0 leaves the number of suggestions to the service.
	 */
	private int maxSuggestions;

	public LocatorSuggestionParameters(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Point getLocation() {
		return location;
	}

	public SpatialReference getInSR() {
		return inSR;
	}

	/**
	 * The point and its spatial reference are set together, so the location is always serialized
	 * in the reference it was given in.
	 */
	public void setLocation(Point location, SpatialReference inSR) {
		this.location = location;
		this.inSR = inSR;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getMaxSuggestions() {
		return maxSuggestions;
	}

	public void setMaxSuggestions(int maxSuggestions) {
		this.maxSuggestions = maxSuggestions;
	}

	@Override
	public boolean validate() {
		// An empty text still passes; only a missing one fails.
		return text != null;
	}

	@Override
	public Map generateRequestParams() {
		// Example: text "Main", a location, distance 500 and maxSuggestions 0 give text, location
		// and distance=500.0, with maxSuggestions left out. Without a location the distance is
		// dropped too.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("text", text);
		if (location != null) {
			params.put("location", GeometryEngine.geometryToJson(inSR, location));
			if (distance > 0)
				params.put("distance", String.valueOf(distance));
		}
		if (maxSuggestions > 0)
			params.put("maxSuggestions", String.valueOf(maxSuggestions));
		return params;
	}
}
