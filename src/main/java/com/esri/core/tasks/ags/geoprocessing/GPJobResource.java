/*
 * Holds one job as the service reports it, read from JSON with its id, status and messages, and
 * fetches such a job from a URL. The submit and status tasks both get their jobs through fetch,
 * and the polling callback uses isFinal on a JobStatus to know when to stop.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/** A submitted geoprocessing job: {jobId, jobStatus, messages}. */
public class GPJobResource implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each status keeps its REST name; fromString matches that name and toString gives it back.
	 */
	public enum JobStatus {
		NEW("esriJobNew"), SUBMITTED("esriJobSubmitted"), WAITING("esriJobWaiting"), EXECUTING("esriJobExecuting"),
		SUCCEEDED("esriJobSucceeded"), FAILED("esriJobFailed"), TIMED_OUT("esriJobTimedOut"),
		CANCELLING("esriJobCancelling"), CANCELLED("esriJobCancelled"), DELETING("esriJobDeleting"),
		DELETED("esriJobDeleted");

		private final String value;

		private JobStatus(String value) {
			this.value = value;
		}

		/** The status of its REST name; null for an unknown one. */
		public static JobStatus fromString(String value) {
			// A linear search over the constants; a null or unknown name matches none and gives
			// null, so callers must allow a null status.
			for (JobStatus status : values())
				if (status.value.equals(value))
					return status;
			return null;
		}

		/** Whether the job has ended: succeeded, failed, timed out, cancelled or deleted. */
		boolean isFinal() {
			// CANCELLING and DELETING are not final, so a job in either state is still polled.
			return this == SUCCEEDED || this == FAILED || this == TIMED_OUT || this == CANCELLED || this == DELETED;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final String jobId;
	private final JobStatus jobStatus;
	private final GPMessage[] messages;

	GPJobResource(String jobId, JobStatus jobStatus, GPMessage[] messages) {
		this.jobId = jobId;
		this.jobStatus = jobStatus;
		this.messages = messages;
	}

	public static GPJobResource fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		// A missing jobId or jobStatus member gives null through path, and a missing messages
		// member gives an empty array.
		return new GPJobResource(json.path("jobId").getTextValue(),
				JobStatus.fromString(json.path("jobStatus").getTextValue()), GPMessage.fromJson(json.get("messages")));
	}

	/** The job the URL answers with (submitJob or jobs/{id}). */
	static GPJobResource fetch(String url, Map params, UserCredentials credentials) {
		try {
			// Only IOException is caught; it leaves as an unchecked EsriServiceException, so
			// callers such as the tasks need not declare it.
			return fromJson(JsonRequestHandler.sendRequest(url, params, RequestConfig.create(url, credentials)));
		} catch (IOException e) {
			// initCause returns Throwable, hence the cast back; the original exception stays
			// reachable as the cause.
			throw (EsriServiceException) new EsriServiceException(e.getMessage()).initCause(e);
		}
	}

	public String getJobID() {
		return jobId;
	}

	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public GPMessage[] getMessages() {
		return messages;
	}
}
