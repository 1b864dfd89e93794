/*
 * Sends a job's inputs to submitJob. When polling is wanted, it hands PollingHelper the job's
 * status URL and a JobStatusCallback that fetches the job and says when it has ended. The last job
 * seen, submitted or polled, is returned, and its messages are stored for the task. Subclasses use
 * execInternal's flag to choose whether to wait regardless of the parameters.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/**
 * Submits a job with the inputs ("{task}/submitJob") and, when asked to, polls its status
 * ("{task}/jobs/{jobId}") at the parameters' interval until the job has ended.
 */
abstract class GPSubmitJobAndPollTaskCore extends GPTask {

	private static final long serialVersionUID = 1L;

	/** How a job is asked for its status; a request that fails counts as a failed job. */
	private static final class JobStatusCallback implements PollingHelper.StatusCallback<GPJobResource, GPJobResource.JobStatus> {
		/**
		 * Used only to build a failed job when a status request throws.
		 */
		private final String jobId;

		JobStatusCallback(String jobId) {
			this.jobId = jobId;
		}

		@Override
		public GPJobResource determineFailedStatus(Exception e) {
			// The exception's message becomes the one error message, or "null" when it has none.
			return new GPJobResource(jobId, GPJobResource.JobStatus.FAILED,
					new GPMessage[] { new GPMessage("esriJobMessageTypeError", String.valueOf(e.getMessage())) });
		}

		@Override
		public GPJobResource.JobStatus getStatus(GPJobResource job) {
			return job.getJobStatus();
		}

		@Override
		public GPJobResource getStatusObject(String url, UserCredentials credentials) {
			// Status requests send no parameters, since the job id is already in the URL.
			return GPJobResource.fetch(url, null, credentials);
		}

		/** An unknown status ends the polling too. */
		@Override
		public boolean isComplete(GPJobResource.JobStatus status) {
			// A status of esriJobExecuting keeps polling, while esriJobSucceeded, or a null from
			// an unknown name, stops it.
			return status == null || status.isFinal();
		}
	}

	GPSubmitJobAndPollTaskCore(GPTaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	GPSubmitJobAndPollTaskCore(GPTaskParameters params, String url, UserCredentials credentials, TaskListener listener) {
		super(params, url, credentials, listener);
	}

	/** The submitted job, polled to its end when waiting for the result or when the parameters ask for it. */
	GPJobResource execInternal(boolean waitForResult) {
		GPTaskParameters params = (GPTaskParameters) getActionInput();
		// The inputs are flattened by requestParams, so each input's value params go out as
		// top-level request parameters.
		GPJobResource job = GPJobResource.fetch(serviceURL + "/submitJob",
				GPParameter.requestParams(params.generateRequestParams()), credentials);
		// Polling is skipped when the answer has no id or status, or when the job has already
		// ended, since there is nothing to poll; the submitted job is then returned as it is.
		if ((waitForResult || params.isPollForCompletion()) && job.getJobID() != null && job.getJobStatus() != null
				&& !job.getJobStatus().isFinal()) {
			// The interval from the parameters and the current status go to PollingHelper, and its
			// result replaces the submitted job.
			job = new PollingHelper<PollingHelper.StatusListener<GPJobResource>, GPJobResource>().poll(
					params.getStatusCallbackInterval(), serviceURL + "/jobs/" + job.getJobID(), credentials,
					job.getJobStatus(), new JobStatusCallback(job.getJobID()));
		}
		// The messages are written under the task's lock, and they are those of the job being
		// returned.
		synchronized (this) {
			_messages = job.getMessages();
		}
		return job;
	}
}
