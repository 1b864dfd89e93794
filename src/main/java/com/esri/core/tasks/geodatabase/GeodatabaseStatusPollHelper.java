/*
 * Adapts GeodatabaseStatusInfo to the generic polling callback. It fetches a status object from a
 * URL, pulls out its Status, decides when polling may stop, and turns exceptions into an EXCEPTION
 * status.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper.StatusCallback;
import com.esri.core.internal.tasks.geodatabase.StatusRequest;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo.Status;

/**
 * Internal helper class
 * 
 */
final class GeodatabaseStatusPollHelper implements
		StatusCallback<GeodatabaseStatusInfo, Status> {

	GeodatabaseStatusPollHelper() {

	}

	@Override
	public GeodatabaseStatusInfo determineFailedStatus(Exception e) {
		return new GeodatabaseStatusInfo(e);
	}

	@Override
	public Status getStatus(GeodatabaseStatusInfo info) {
		return info.getStatus();
	}

	@Override
	public GeodatabaseStatusInfo getStatusObject(String statusUrl,
			UserCredentials credentials) {
		// A null URL skips the request; the single-string constructor then builds a FAILED
		// instance with an error.
		if (statusUrl != null) {
			final StatusRequest request = new StatusRequest(statusUrl,
					credentials);

			return request.execute();
		} else {
			return new GeodatabaseStatusInfo(statusUrl);
		}
	}

	/**
	 * These four states are terminal; every other status, including null from unknown text, keeps
	 * polling.
	 */
	@Override
	public boolean isComplete(Status status) {
		return Status.COMPLETED.equals(status)
				|| Status.COMPLETED_WITH_ERRORS.equals(status)
				|| Status.FAILED.equals(status) || Status.EXCEPTION.equals(status);
	}
}
