/*
 * Checks the sync parameters, sends them to the service's synchronizeReplica operation, and
 * returns the job id that StatusRequest.submitted reads from the answer's statusUrl. call turns
 * any failure into null instead of an exception.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

import java.io.IOException;

/**
 * Submits the job that syncs a geodatabase with its feature service ({service}/synchronizeReplica):
 * the upload of its local edits is applied and the server's edits are sent back. Gives its id.
 */
public class SyncGeodatabaseTask extends ServiceTask<String> {

	private static final long serialVersionUID = 1L;

	public SyncGeodatabaseTask(SyncGeodatabaseParameters params, String url, UserCredentials credentials,
			TaskListener<String> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public String execute() throws IOException {
		// Checked before any request, so a sync without a geodatabase id never reaches the
		// service.
		if (!actionInput.validate())
			throw new IllegalArgumentException("No geodatabase id to sync");
		// submitted closes the answer parser and throws EsriServiceException when the answer has
		// no statusUrl with a job id.
		return StatusRequest.submitted(JsonRequestHandler.sendRequest(serviceURL + "/synchronizeReplica",
				actionInput.generateRequestParams(), getServiceCredentials()));
	}

	/** The job id; null when the submission failed, which the listener is told of. */
	@Override
	public String call() {
		try {
			// Any exception super.call throws, including the IllegalArgumentException from
			// execute, ends here as null.
			return super.call();
		} catch (Exception e) {
			return null;
		}
	}
}
