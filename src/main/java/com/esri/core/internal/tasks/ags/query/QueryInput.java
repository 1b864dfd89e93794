/*
 * Collects the parts of a feature query and turns them into ordered string request parameters in
 * generateRequestParams. The parts come from the setters, or from QueryParameters through
 * fromParameters. A geometry is sent only together with its input spatial reference and a fixed
 * intersects relation. validate accepts a query only when it has a where clause or object ids.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.tasks.query.QueryParameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query of a layer's features: a where clause and/or object ids, a geometry they intersect, the
 * fields and spatial reference to return them in, with or without geometry, or their ids only. A
 * dynamic layer is queried through its layer definition.
 */
public class QueryInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private String where;
	private long[] objectIds;
	private String[] outFields;
	private SpatialReference outSpatialReference;
	/**
	 * Defaults to true, so geometry is returned unless setReturnGeometry(false) is called.
	 */
	private boolean returnGeometry = true;
	private boolean returnIdsOnly;
	private DynamicLayerInfo dynamicLayer;
	private Geometry geometry;
	private SpatialReference inSpatialReference;

	/** The where clause, geometry (in its spatial reference), out fields and out spatial reference of a table query. */
	public static QueryInput fromParameters(QueryParameters params) {
		// Only these five values are copied. Object ids, returnGeometry, returnIdsOnly and the
		// dynamic layer keep their defaults until their setters are called.
		QueryInput input = new QueryInput();
		input.where = params.getWhere();
		input.geometry = params.getGeometry();
		input.inSpatialReference = params.getInSpatialReference();
		input.outFields = params.getOutFields();
		input.outSpatialReference = params.getOutSpatialReference();
		return input;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	/** The fields to return; null for all. */
	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public void setReturnIdsOnly(boolean returnIdsOnly) {
		this.returnIdsOnly = returnIdsOnly;
	}

	public void setDynamicLayer(DynamicLayerInfo dynamicLayer) {
		this.dynamicLayer = dynamicLayer;
	}

	public boolean isDynamicLayer() {
		return dynamicLayer != null;
	}

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("where", where);
		// Arrays.toString gives "[3, 8, 15]" and the regex strips brackets and spaces, leaving
		// "3,8,15". An empty array gives "".
		params.put("objectIds", objectIds == null ? null : Arrays.toString(objectIds).replaceAll("[\\[\\] ]", ""));
		// Null sends "*" for all fields, while an empty array joins to "".
		params.put("outFields", outFields == null ? "*" : String.join(",", outFields));
		// The out spatial reference is sent as its wkid from getID; without one, the value is
		// null.
		params.put("outSR", outSpatialReference == null ? null : String.valueOf(outSpatialReference.getID()));
		params.put("returnGeometry", String.valueOf(returnGeometry));
		params.put("returnIdsOnly", String.valueOf(returnIdsOnly));
		params.put("layer", dynamicLayer == null ? null : dynamicLayer.toJson());
		if (geometry != null) {
			String type = geometry.getType().name();
			params.put("geometry", GeometryEngine.geometryToJson(null, geometry));
			// Keeps the first letter of the type name and lowercases the rest. A type named
			// Polygon becomes esriGeometryPolygon, and MultiPoint becomes esriGeometryMultipoint.
			params.put("geometryType", "esriGeometry" + type.charAt(0) + type.substring(1).toLowerCase());
			// The spatial reference of the geometry travels separately as inSR, and is null when
			// none was set.
			params.put("inSR", inSpatialReference == null ? null : String.valueOf(inSpatialReference.getID()));
			params.put("spatialRel", "esriSpatialRelIntersects");
		}
		return params;
	}

	@Override
	public boolean validate() {
		// A geometry alone does not make the query valid.
		return where != null || objectIds != null;
	}
}
