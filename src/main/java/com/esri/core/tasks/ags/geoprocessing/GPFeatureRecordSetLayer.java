/*
 * Extends a record set parameter with a geometry type and a spatial reference. It adds them to the
 * value GPRecordSet builds and reads them back from a returned value. Both are optional: a null
 * setting is left out of the JSON.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/** Features of one geometry type in one spatial reference: {geometryType, spatialReference, features}. */
public class GPFeatureRecordSetLayer extends GPRecordSet {

	private static final long serialVersionUID = 1L;

	private Geometry.Type geometryType;
	private SpatialReference spatialReference;

	public GPFeatureRecordSetLayer(String paramName) {
		super(paramName);
	}

	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public void setGeometryType(Geometry.Type geometryType) {
		this.geometryType = geometryType;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	@Override
	JsonNode toValue() throws IOException {
		// The cast requires GPRecordSet.toValue to give an object node.
		ObjectNode value = (ObjectNode) super.toValue();
		if (geometryType != null) {
			// POLYGON is esriGeometryPolygon, MULTIPOINT esriGeometryMultipoint
			String name = geometryType.name();
			// By the same rule, POINT gives esriGeometryPoint.
			value.put("geometryType", "esriGeometry" + name.charAt(0) + name.substring(1).toLowerCase());
		}
		if (spatialReference != null)
			value.putObject("spatialReference").put("wkid", spatialReference.getID());
		return value;
	}

	@Override
	void fromValue(JsonNode value) throws IOException {
		super.fromValue(value);
		// The record set's own fields are read first. Both fields here are then overwritten, even
		// when the JSON lacks them.
		geometryType = JsonUtil.toGeometryType(value.path("geometryType").getTextValue());
		JsonNode sr = value.get("spatialReference");
		// A missing or JSON null spatialReference sets the field to null rather than keeping an
		// earlier value.
		spatialReference = sr == null || sr.isNull() ? null : SpatialReference.fromJson(sr.traverse());
	}
}
