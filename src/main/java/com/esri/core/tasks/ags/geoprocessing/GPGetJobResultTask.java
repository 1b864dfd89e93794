/*
 * Fetches one output of a job and turns the answer into a GPParameter, after checking its
 * GPGetJobResultParameters and building the URL from the task URL, the job id and the output name.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ActionTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/** Fetches an output of a job: "{task}/jobs/{jobId}/results/{paramName}". */
class GPGetJobResultTask extends ActionTask<GPParameter> {

	private static final long serialVersionUID = 1L;

	GPGetJobResultTask(GPGetJobResultParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials, null);
	}

	@Override
	public GPParameter execute() throws IOException {
		GPGetJobResultParameters params = (GPGetJobResultParameters) getActionInput();
		// Checked before any request, so a missing job, id or name fails here instead of string
		// concatenation putting "null" into the URL.
		if (!params.validate())
			throw new EsriServiceException("The job result task requires a job and a parameter name");
		// For a task URL ".../GPServer/Buffer", job "j1" and output "Out", the request goes to
		// ".../GPServer/Buffer/jobs/j1/results/Out"; GPParameter.createFromJson reads the answer
		// and also picks the parameter's type.
		return GPParameter.createFromJson(JsonRequestHandler.sendRequest(serviceURL + "/jobs/"
				+ params.getJobResource().getJobID() + "/results/" + params.getParamName(), params.generateRequestParams(),
				getServiceCredentials()));
	}
}
