/*
 * Collects the parts of a feature query through plain setters and writes them in toJSON as one
 * JSON object named after the REST query parameters. Each part is optional and is left out of the
 * JSON while null. Arrays of names are flattened into comma-separated strings by join, which
 * RelatedQueryParameters also uses. Statistics go out as an array of objects, each given a result
 * name even when none was set.
 */
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * A query of a feature table: a where clause, a geometry whose envelope the features meet, the
 * fields and spatial reference to return them in, or statistics of them, grouped or not.
 */
public class QueryParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A statistic of a field, given under its own name instead of features. */
	public static class OutStatistic implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Each constant is written in lowercase as the statisticType, so AVG goes out as "avg".
		 */
		public enum Type {
			COUNT, SUM, MIN, MAX, AVG
		}

		/**
		 * All three are fixed by the constructor and never change.
		 */
		private final Type type;
		private final String onStatisticField;
		private final String outStatisticFieldName;

		/**
		 * @param outStatisticFieldName the name of the result; with null, the type and the field,
		 *            as sum_AREA
		 */
		public OutStatistic(Type type, String onStatisticField, String outStatisticFieldName) {
			this.type = type;
			this.onStatisticField = onStatisticField;
			this.outStatisticFieldName = outStatisticFieldName;
		}

		public Type getType() {
			return type;
		}

		public String getOnStatisticField() {
			return onStatisticField;
		}

		public String getOutStatisticFieldName() {
			return outStatisticFieldName;
		}
	}

	/**
	 * All parts start null, which means not set and keeps them out of the JSON.
	 */
	private String where;
	private Geometry geometry;
	private SpatialReference inSpatialReference;
	private String[] outFields;
	private SpatialReference outSpatialReference;
	private OutStatistic[] outStatistics;
	private String[] groupByFieldsForStatistics;

	public String getWhere() {
		return where;
	}

	/** An SQL where clause over the table's fields. */
	public void setWhere(String where) {
		this.where = where;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public SpatialReference getInSpatialReference() {
		return inSpatialReference;
	}

	/** The spatial reference of the geometry; the table's when null. */
	public void setInSpatialReference(SpatialReference inSpatialReference) {
		this.inSpatialReference = inSpatialReference;
	}

	public String[] getOutFields() {
		return outFields;
	}

	/** The fields to return; all with null or "*". */
	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public OutStatistic[] getOutStatistics() {
		return outStatistics;
	}

	public void setOutStatistics(OutStatistic[] outStatistics) {
		this.outStatistics = outStatistics;
	}

	public String[] getGroupByFieldsForStatistics() {
		return groupByFieldsForStatistics;
	}

	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		this.groupByFieldsForStatistics = groupByFieldsForStatistics;
	}

	/**
	 * The query in REST query parameter names: {where, geometry, geometryType, inSR, outFields,
	 * outSR, outStatistics:[{statisticType, onStatisticField, outStatisticFieldName}],
	 * groupByFieldsForStatistics}; members not set are left out.
	 */
	public String toJSON() {
		StringWriter out = new StringWriter();
		try {
			JsonGenerator json = JsonUtil.createGenerator(out);
			json.writeStartObject();
			if (where != null)
				json.writeStringField("where", where);
			if (geometry != null) {
				// geometryType is built from the enum name: POLYGON becomes Polygon, giving
				// "esriGeometryPolygon", and MULTIPOINT gives "esriGeometryMultipoint".
				String type = geometry.getType().name();
				json.writeFieldName("geometry");
				// writeRawValue inserts the engine's JSON text as it is, with the in spatial
				// reference passed along even when it is null.
				json.writeRawValue(GeometryEngine.geometryToJson(inSpatialReference, geometry));
				json.writeStringField("geometryType", "esriGeometry" + type.charAt(0) + type.substring(1).toLowerCase());
			}
			// inSR and outSR go out as the numeric ids from getID.
			if (inSpatialReference != null)
				json.writeNumberField("inSR", inSpatialReference.getID());
			// {"NAME","AREA"} goes out as "NAME,AREA".
			if (outFields != null)
				json.writeStringField("outFields", join(outFields));
			if (outSpatialReference != null)
				json.writeNumberField("outSR", outSpatialReference.getID());
			if (outStatistics != null) {
				json.writeArrayFieldStart("outStatistics");
				for (OutStatistic statistic : outStatistics) {
					String type = statistic.getType().name().toLowerCase();
					json.writeStartObject();
					json.writeStringField("statisticType", type);
					json.writeStringField("onStatisticField", statistic.getOnStatisticField());
					// Without a name, the lowercase type and the field are joined, so MAX on POP
					// gives "max_POP".
					json.writeStringField("outStatisticFieldName", statistic.getOutStatisticFieldName() != null
							? statistic.getOutStatisticFieldName() : type + "_" + statistic.getOnStatisticField());
					json.writeEndObject();
				}
				json.writeEndArray();
			}
			if (groupByFieldsForStatistics != null)
				json.writeStringField("groupByFieldsForStatistics", join(groupByFieldsForStatistics));
			json.writeEndObject();
			json.close();
		} catch (IOException e) {
			// A StringWriter does no real IO, so the IOException is rethrown unchecked rather than
			// declared.
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/**
	 * Puts a comma before every name but the first: {"A","B","C"} gives "A,B,C", and an empty
	 * array gives "". Both callers check for null before calling.
	 */
	static String join(String[] names) {
		StringBuilder s = new StringBuilder();
		for (String name : names)
			s.append(s.length() > 0 ? "," : "").append(name);
		return s.toString();
	}
}
