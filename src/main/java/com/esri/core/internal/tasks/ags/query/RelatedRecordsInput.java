/*
 * Gathers the parts of a queryRelatedRecords request. The parts are set one by one, or copied all
 * at once from RelatedQueryParameters by fromParameters. generateRequestParams turns them into
 * ordered string parameters. validate requires at least one object id.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query of the records related to features of a layer: the features' object ids, the
 * relationship, a definition expression on the related records, the fields and spatial reference
 * to return them in, with or without geometry.
 */
public class RelatedRecordsInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private long[] objectIds;
	/**
	 * Defaults to 0 and is always sent, so an unset relationship id goes out as "0".
	 */
	private int relationshipId;
	private String definitionExpression;
	private String[] outFields;
	private SpatialReference outSpatialReference;
	/**
	 * The true default only holds for setter-built inputs; fromParameters overwrites it with the
	 * caller's value.
	 */
	private boolean returnGeometry = true;

	public static RelatedRecordsInput fromParameters(RelatedQueryParameters params) {
		// Every field is copied, unlike QueryInput.fromParameters, so the input matches the
		// parameters completely.
		RelatedRecordsInput input = new RelatedRecordsInput();
		input.objectIds = params.getObjectIds();
		input.relationshipId = params.getRelationshipId();
		input.definitionExpression = params.getDefinitionExpression();
		input.outFields = params.getOutFields();
		input.outSpatialReference = params.getOutSpatialReference();
		input.returnGeometry = params.isReturnGeometry();
		return input;
	}

	public void setObjectIds(long[] objectIds) {
		this.objectIds = objectIds;
	}

	public void setRelationshipId(int relationshipId) {
		this.relationshipId = relationshipId;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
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

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The ids [5, 7] become "5,7": Arrays.toString gives "[5, 7]" and the regex strips the
		// brackets and spaces.
		params.put("objectIds", objectIds == null ? null : Arrays.toString(objectIds).replaceAll("[\\[\\] ]", ""));
		params.put("relationshipId", String.valueOf(relationshipId));
		// A null expression is still put, with a null value.
		params.put("definitionExpression", definitionExpression);
		// Null out fields send "*" for all fields. An empty array joins to "".
		params.put("outFields", outFields == null ? "*" : String.join(",", outFields));
		params.put("outSR", outSpatialReference == null ? null : String.valueOf(outSpatialReference.getID()));
		params.put("returnGeometry", String.valueOf(returnGeometry));
		return params;
	}

	@Override
	public boolean validate() {
		// Both null and an empty array are rejected, so generateRequestParams always has at least
		// one id to send when validate passed.
		return objectIds != null && objectIds.length > 0;
	}
}
