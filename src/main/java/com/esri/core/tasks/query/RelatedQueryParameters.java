/*
 * Collects the parts of a related-records query through setters and writes them in toJSON as one
 * JSON object named after the REST parameters. Optional parts are left out while null.
 * relationshipId and returnGeometry are always written, as -1 and true until set.
 */
package com.esri.core.tasks.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * A query of the records related to features of a table through one of its relationships: the
 * features' object ids, the relationship, a definition expression on the related records, and the
 * fields and spatial reference to return them in, with or without geometry.
 */
public class RelatedQueryParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private long[] objectIds;
	/**
	 * -1 until set, and toJSON writes it even then.
	 */
	private int relationshipId = -1;
	private String definitionExpression;
	private String[] outFields;
	private SpatialReference outSpatialReference;
	/**
	 * True by default, so geometry comes back unless it is turned off.
	 */
	private boolean returnGeometry = true;

	public long[] getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public int getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/** An SQL where clause over the related table's fields. */
	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	/**
	 * The query in REST queryRelatedRecords parameter names: {objectIds:"1,2", relationshipId,
	 * definitionExpression, outFields, outSR, returnGeometry}; members not set are left out.
	 */
	public String toJSON() {
		StringWriter out = new StringWriter();
		try {
			JsonGenerator json = JsonUtil.createGenerator(out);
			json.writeStartObject();
			if (objectIds != null) {
				// Ids {1, 2, 3} become "1,2,3"; an empty array gives an empty string rather than
				// leaving the member out.
				StringBuilder ids = new StringBuilder();
				for (long id : objectIds)
					ids.append(ids.length() > 0 ? "," : "").append(id);
				json.writeStringField("objectIds", ids.toString());
			}
			json.writeNumberField("relationshipId", relationshipId);
			if (definitionExpression != null)
				json.writeStringField("definitionExpression", definitionExpression);
			if (outFields != null)
				json.writeStringField("outFields", QueryParameters.join(outFields));
			if (outSpatialReference != null)
				json.writeNumberField("outSR", outSpatialReference.getID());
			json.writeBooleanField("returnGeometry", returnGeometry);
			json.writeEndObject();
			json.close();
		} catch (IOException e) {
			// Rethrown unchecked, as the StringWriter does no real IO.
			throw new IllegalStateException(e);
		}
		return out.toString();
	}
}
