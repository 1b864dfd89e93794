/*
 * Runs a geoprocessing job through the inherited execInternal(true) call. If the returned job
 * resource reports SUCCEEDED, it fetches each requested output by name, using one
 * GPGetJobResultTask per parameter with this task's service URL and credentials. Data outputs are
 * fetched before image outputs. Both sets go into one array, which is wrapped with the job
 * resource in a GPJobResults.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** This class encapsulates request/response of submit job with result type. */
class GPSubmitJobAndPollTaskWithResults extends GPSubmitJobAndPollTaskCore {

	private static final long serialVersionUID = 1L;

	public GPSubmitJobAndPollTaskWithResults(
			GPTaskParameters gpTaskParameters, String url,
			UserCredentials credentials) {
		super(gpTaskParameters, url, credentials);
	}

	public GPSubmitJobAndPollTaskWithResults(
			GPTaskParameters gpTaskParameters, String url,
			UserCredentials credentials, TaskListener listener) {
		super(gpTaskParameters, url, credentials, listener);
	}

	/**
	 * Differs from getResultImage only in the false flag given to GPGetJobResultParameters. An
	 * IOException from this fetch ends execute and discards any results already gathered.
	 */
	private GPParameter getResultData(GPJobResource jobResource, String paramName) throws IOException {
		GPGetJobResultParameters param = new GPGetJobResultParameters(jobResource, paramName, false);
		GPGetJobResultTask task = new GPGetJobResultTask(param, serviceURL, credentials);
		return task.execute();
	}

	private GPParameter getResultImage(GPJobResource jobResource, String paramName) throws IOException {
		GPGetJobResultParameters param = new GPGetJobResultParameters(jobResource, paramName, true);
		GPGetJobResultTask task = new GPGetJobResultTask(param, serviceURL, credentials);
		return task.execute();
	}

	@Override
	public GPJobResults execute() throws IOException {
		GPJobResource jobResource = execInternal(true);
		
		GPTaskParameters gpTaskParams = (GPTaskParameters) this.getActionInput();
		List<GPParameter> results = new ArrayList<GPParameter>();
		// Any other status still returns a GPJobResults, but with an empty parameter array, so
		// callers must check the job status themselves.
		if (jobResource.getJobStatus() == GPJobResource.JobStatus.SUCCEEDED) {
			// Get results
			String[] outputDataParamNames = gpTaskParams.getOutputDataParamNames();
			String[] outputImageParamNames = gpTaskParams.getOutputImageParamNames();

			// Either name array may be null, which just means no outputs of that kind are
			// requested.
			if (outputDataParamNames != null) {
				for (String paramName : outputDataParamNames) {
					results.add(getResultData(jobResource, paramName));
				}
			}

			if (outputImageParamNames != null) {
				for (String paramName : outputImageParamNames) {
					results.add(getResultImage(jobResource, paramName));
				}
			}
		}
		return new GPJobResults(jobResource, results.toArray(new GPParameter[0]));
	}
}
