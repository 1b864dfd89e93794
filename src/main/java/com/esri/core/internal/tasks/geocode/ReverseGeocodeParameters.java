/*
 * Builds the query for a reverse geocode from a point, a search distance and an optional output
 * spatial reference. The point is written as plain "x,y" text or, when it has a spatial reference,
 * as geometry JSON.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReverseGeocodeParameters extends ActionInput {
	private static final long serialVersionUID = 1L;

	/**
	 * Must be non-null, because generateRequestParams reads it without a check.
	 */
	public Point location;
	public SpatialReference locationSpatialReference;
	public double distance;
	public SpatialReference outSpatialReference;

	@Override
	public boolean validate() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.esri.core.internal.tasks.ActionInput#generateRequestParams()
	 */
	@Override
	public Map generateRequestParams() {
		Map requestParams = new LinkedHashMap();

		String strLocation = "";
		// With no spatial reference, x=1.5 and y=2.0 give "1.5,2.0". With one, GeometryEngine
		// writes JSON that includes the reference.
		if (locationSpatialReference == null) {
			strLocation = strLocation + location.getX() + "," + location.getY();
		} else
		{
			strLocation = strLocation + GeometryEngine.geometryToJson(locationSpatialReference, location);
		}
		
		requestParams.put("location", strLocation);

		// Always sent. An unset distance is 0.0 and goes out as "0.0".
		requestParams.put("distance", String.valueOf(distance));

		if (outSpatialReference != null) {
			requestParams.put("outSR", String.valueOf(outSpatialReference
					.getID()));
		}
		return requestParams;
	}

}
