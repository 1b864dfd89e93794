/*
 * Builds the query for find-style geocode requests. It copies the caller's parameter map, then
 * adds the output field list, an optional output spatial reference id and an optional search
 * extent as JSON.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ActionInput;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindParameters extends ActionInput {
	private static final long serialVersionUID = 1L;
	
	private static final String OUT_FIELDS_KEY = "outFields";
	private static final String SEARCH_EXTENT_KEY = "searchExtent";
	private static final String OUT_SR_KEY = "outSR";
	
	private static final String SCORE_FIELD = "Score";
	private static final String FIELD_SEPARATOR = ",";
	private static final String WILDCARD = "*";

	/**
	 * Must be non-null, because putAll throws NullPointerException on a null map. Any key in it
	 * that is also written below is replaced by the value built here.
	 */
	public Map params;
	public List outFields;
	public SpatialReference outSpatialReference = null;
	public SpatialReference extentSpatialReference = null;
	public Envelope searchExtent = null;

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
		requestParams.putAll(params);

		StringBuilder outFieldsBuilder = new StringBuilder();
		
		// Examples: null gives "Score"; ["Addr","*"] gives "*"; ["Addr","City"] gives
		// "Score,Addr,City"; an empty list gives "Score".
		if (outFields == null) {
			outFieldsBuilder.append(SCORE_FIELD);
		} else if (outFields.contains(WILDCARD)) {
			outFieldsBuilder.append(WILDCARD);
		} else {
			outFieldsBuilder.append(SCORE_FIELD);
			for (Iterator it = outFields.iterator(); it.hasNext();) {
				String name = (String) it.next();
				outFieldsBuilder.append(FIELD_SEPARATOR).append(name);
			}
		}
		
		requestParams.put(OUT_FIELDS_KEY, outFieldsBuilder.toString());

		if (outSpatialReference != null) {
			requestParams.put(OUT_SR_KEY, String.valueOf(outSpatialReference
					.getID()));
		}
		
		// The extent is sent only when it is non-empty and has a spatial reference to write it
		// with. Otherwise it is left out without any error.
		if (searchExtent != null && !searchExtent.isEmpty() && extentSpatialReference != null) {
			requestParams.put(SEARCH_EXTENT_KEY, GeometryEngine
					.geometryToJson(extentSpatialReference, searchExtent));
		}

		return requestParams;
	}

}
