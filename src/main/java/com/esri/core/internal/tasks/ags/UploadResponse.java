/*
 * Reads an upload's JSON answer into three values through path lookups, so a missing field never
 * throws. A missing success or committed becomes false, and a missing or non-text itemID leaves
 * the id null.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A service's answer to an upload, {"success": true, "item": {"itemID": …, "committed": true}}.
 */
public class UploadResponse {

	private boolean success;
	/**
	 * Taken from item.committed.
	 */
	private boolean complete;
	private String uploadId;

	public static UploadResponse fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		UploadResponse response = new UploadResponse();
		response.success = json.path("success").asBoolean();
		response.complete = json.path("item").path("committed").asBoolean();
		response.uploadId = json.path("item").path("itemID").getTextValue();
		return response;
	}

	/** The id under which the service keeps the upload. */
	public String getUploadId() {
		return uploadId;
	}

	public boolean isSuccess() {
		return success;
	}

	/** Whether the whole file arrived. */
	public boolean isComplete() {
		return complete;
	}
}
