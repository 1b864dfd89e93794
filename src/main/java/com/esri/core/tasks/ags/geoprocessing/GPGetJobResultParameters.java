/*
 * Describes one output to fetch from a job: the job, the output's name and whether to ask for it
 * as an image. GPGetJobResultTask reads the job id and the name to build the URL, and sends the
 * map from generateRequestParams.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.LinkedHashMap;
import java.util.Map;

/** An output of a job, as data (returnType=data) or as an image. */
class GPGetJobResultParameters extends GPBasicTaskParameters {

	private static final long serialVersionUID = 1L;

	private final GPJobResource jobResource;
	private final String paramName;
	private final boolean image;

	GPGetJobResultParameters(GPJobResource jobResource, String paramName, boolean image) {
		this.jobResource = jobResource;
		this.paramName = paramName;
		this.image = image;
	}

	GPJobResource getJobResource() {
		return jobResource;
	}

	String getParamName() {
		return paramName;
	}

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// An image request sends no parameters, so the map stays empty; any other request asks for
		// returnType=data.
		if (!image)
			params.put("returnType", "data");
		return params;
	}

	@Override
	public boolean validate() {
		// The job must also carry an id, since the id goes into the result URL.
		return jobResource != null && jobResource.getJobID() != null && paramName != null;
	}
}
