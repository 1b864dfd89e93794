/*
 * Names the job whose status GPJobStatusTask asks for; the job id goes into the URL, so the
 * request itself carries no parameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.LinkedHashMap;
import java.util.Map;

/** The job whose status is asked for. */
class GPJobStatusParameters extends GPBasicTaskParameters {

	private static final long serialVersionUID = 1L;

	private final String jobId;

	GPJobStatusParameters(String jobId) {
		this.jobId = jobId;
	}

	String getJobId() {
		return jobId;
	}

	@Override
	public Map generateRequestParams() {
		// A fresh empty map on each call.
		return new LinkedHashMap<String, String>();
	}

	@Override
	public boolean validate() {
		// Only the id is needed, because it is the one value put into the status URL.
		return jobId != null;
	}
}
