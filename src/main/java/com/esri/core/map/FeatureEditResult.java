/*
 * Turns one entry of an edit response into a value object: fromJson reads the tree once and fills
 * the fields, and the getters only hand them back. The error is built only from an object-valued
 * "error", so a result without one keeps it null.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The outcome of one edit (a feature or an attachment added, updated or deleted): the object id
 * and global id it applies to, and on failure the service's error code and description.
 */
public class FeatureEditResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 stays when the JSON has no objectId or one that does not read as a number.
	 */
	private long objectId = -1;
	private String globalId;
	private boolean success;
	private EsriServiceException error;

	/** Reads {"objectId","globalId","success","error":{"code","description"}}; null for a JSON null. */
	public static FeatureEditResult fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		if (json == null || !json.isObject())
			return null;
		FeatureEditResult result = new FeatureEditResult();
		result.objectId = json.path("objectId").asLong(-1);
		result.globalId = json.path("globalId").getTextValue();
		// A missing "success" reads as false.
		result.success = json.path("success").asBoolean();
		JsonNode error = json.path("error");
		if (error.isObject())
			result.error = new EsriServiceException(error.path("code").asInt(), error.path("description").getTextValue());
		return result;
	}

	public long getObjectId() {
		return objectId;
	}

	public String getGlobalId() {
		return globalId;
	}

	public boolean isSuccess() {
		return success;
	}

	/** The error of a failed edit, null when it succeeded. */
	public EsriServiceException getError() {
		return error;
	}
}
