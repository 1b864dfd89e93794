/*
 * Holds the replica id for an unregister request and turns it into the request's form parameters,
 * asking for a JSON answer.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The geodatabase (replica) id that unRegisterReplica takes.
 */
public class UnregisterGeodatabaseParams extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final String geodatabaseId;

	public UnregisterGeodatabaseParams(String geodatabaseId) {
		this.geodatabaseId = geodatabaseId;
	}

	@Override
	public Map generateRequestParams() {
		// LinkedHashMap keeps replicaID ahead of f in the request.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("replicaID", geodatabaseId);
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		// A null or empty id fails validation.
		return geodatabaseId != null && geodatabaseId.length() > 0;
	}
}
