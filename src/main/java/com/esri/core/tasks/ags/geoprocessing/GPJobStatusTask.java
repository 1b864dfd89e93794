/*
 * Asks for one job's status a single time and returns the job as fetched, with no polling.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ActionTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/** Asks a task's job for its status once: "{task}/jobs/{jobId}". */
class GPJobStatusTask extends ActionTask<GPJobResource> {

	private static final long serialVersionUID = 1L;

	GPJobStatusTask(GPJobStatusParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials, null);
	}

	@Override
	public GPJobResource execute() {
		// Validated first, so a null id fails before "null" lands in the URL.
		if (!getActionInput().validate())
			throw new EsriServiceException("The job status task requires a job id");
		// For a task URL ".../GPServer/Buffer" and job "j1", this fetches
		// ".../GPServer/Buffer/jobs/j1"; a failed request comes back from fetch as
		// EsriServiceException.
		return GPJobResource.fetch(serviceURL + "/jobs/" + ((GPJobStatusParameters) getActionInput()).getJobId(),
				getActionInput().generateRequestParams(), credentials);
	}
}
