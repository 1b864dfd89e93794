/*
 * A helper is set up with setCallbacks, then poll runs on the calling thread and blocks it. Each
 * round asks statusCallback for a status object, reads its status and tells the status callback.
 * It then sleeps for the interval unless the status is final. StatusCallback supplies the
 * job-specific parts, so the loop itself knows nothing of the service.
 */
package com.esri.core.internal.tasks;

import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

/**
 * Asks a job for its status at its URL, at an interval, until the job is done or the thread is
 * interrupted, and tells the status callback of each status. S is the status object a request
 * answers with, C the callback told of it.
 */
public class PollingHelper<C extends PollingHelper.StatusListener<S>, S> {

	/** Told of each status a job reports. */
	public interface StatusListener<S> {
		void statusUpdated(S status);
	}

	/**
	 * How a kind of job is asked for its status (I, the answer) and read: its status value (T)
	 * and whether that is final.
	 */
	public interface StatusCallback<I, T> {
		I determineFailedStatus(Exception e);

		T getStatus(I statusObject);

		I getStatusObject(String url, UserCredentials credentials);

		boolean isComplete(T status);
	}

	private C callback;
	private CallbackListener<?> listener;

	/** The callback told of each status; the listener is told when the callback fails. */
	public void setCallbacks(C callback, CallbackListener<?> listener) {
		this.callback = callback;
		this.listener = listener;
	}

	/**
	 * Asks for the status until it is complete, starting from the initial status, and returns the
	 * last status object. A request that fails gives the failed status of its exception. An
	 * interrupt ends the polling with the thread's interrupt flag set. When nothing was asked (the
	 * initial status was complete, or the thread was interrupted first) the result is a failed
	 * status.
	 */
	public <T> S poll(long interval, String url, UserCredentials credentials, T initialStatus,
			StatusCallback<S, T> statusCallback) {
		S statusObject = null;
		T status = initialStatus;
		// Example: with interval 1000 and an unfinished initial status, a first answer that is not
		// complete sleeps one second. A second answer that isComplete accepts then ends the loop
		// without sleeping.
		while (!statusCallback.isComplete(status) && !Thread.currentThread().isInterrupted()) {
			try {
				// A failed request becomes a status object, so it ends the loop only if its failed
				// status counts as complete.
				statusObject = statusCallback.getStatusObject(url, credentials);
			} catch (Exception e) {
				statusObject = statusCallback.determineFailedStatus(e);
			}
			status = statusCallback.getStatus(statusObject);
			if (callback != null) {
				// A callback that throws is reported to the listener, and polling goes on.
				try {
					callback.statusUpdated(statusObject);
				} catch (RuntimeException e) {
					if (listener != null)
						listener.onError(e);
				}
			}
			if (statusCallback.isComplete(status))
				break;
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				// Sleep clears the flag when it throws; setting it again makes the loop test stop.
				Thread.currentThread().interrupt();
			}
		}
		return statusObject != null ? statusObject
				: statusCallback.determineFailedStatus(new InterruptedException("The job status was not asked for"));
	}
}
