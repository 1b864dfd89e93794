/*
 * Runs a geodatabase job to its end on the calling thread and turns the result into a ServerFile.
 * call polls through PollingHelper unless the given status already shows the job complete. It then
 * keeps the final status, so getStatus read after call explains a null result.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;

import java.net.MalformedURLException;
import java.util.concurrent.Callable;

/**
 * Polls a geodatabase job every second until it ends and gives its result file, or null when it
 * did not complete or has no result file.
 */
class PollAndFetchGeodatabaseTask implements Callable<ServerFile> {

	private GeodatabaseStatusInfo status;
	private final UserCredentials credentials;
	private GeodatabaseStatusCallback callback;
	private CallbackListener<?> listener;

	/** A null status stands for a job that was never submitted. */
	PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo status, UserCredentials credentials) {
		// The cast selects the String constructor.
		this.status = status != null ? status : new GeodatabaseStatusInfo((String) null);
		this.credentials = credentials;
	}

	/**
	 * Must be called before call for the callback and listener to be handed to the poller.
	 */
	void setStatusCallback(GeodatabaseStatusCallback callback, CallbackListener<?> listener) {
		this.callback = callback;
		this.listener = listener;
	}

	/** A job that has already ended is not asked again. */
	@Override
	public ServerFile call() {
		GeodatabaseStatusPollHelper helper = new GeodatabaseStatusPollHelper();
		if (!helper.isComplete(status.getStatus())) {
			PollingHelper<GeodatabaseStatusCallback, GeodatabaseStatusInfo> poller = new PollingHelper<GeodatabaseStatusCallback, GeodatabaseStatusInfo>();
			poller.setCallbacks(callback, listener);
			status = poller.poll(1000, status.getUpdateUrl(), credentials, status.getStatus(), helper);
		}
		// A failed job, or a successful one without a result URL, gives null, and getStatus then
		// tells which.
		if (!status.succeeded() || status.getResultUrl() == null)
			return null;
		try {
			return new ServerFile(status.getResultUrl());
		} catch (MalformedURLException e) {
			// A malformed result URL replaces the status with an error status, so getStatus
			// reports that error instead of the job's success.
			status = new GeodatabaseStatusInfo(e);
			return null;
		}
	}

	/** The last status of the job. */
	GeodatabaseStatusInfo getStatus() {
		return status;
	}
}
