/*
 * Checks the parameters, sends them to the service's createReplica operation, and returns the job
 * id that StatusRequest.submitted reads from the statusUrl of the answer. call wraps the inherited
 * run so that any failure yields null instead of an exception.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;

import java.io.IOException;

/**
 * Submits the job that makes a geodatabase of a feature service's layers ({service}/createReplica)
 * and gives its id.
 */
public class GenerateGeodatabaseTask extends ServiceTask<String> {

	private static final long serialVersionUID = 1L;

	public GenerateGeodatabaseTask(GenerateGeodatabaseParameters params, String url, UserCredentials credentials,
			TaskListener<String> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public String execute() throws IOException {
		// Checked before any request is made, so invalid parameters never reach the service.
		if (!actionInput.validate())
			throw new IllegalArgumentException("No layers to make a geodatabase of");
		// submitted closes the answer parser and throws EsriServiceException when the answer
		// carries no statusUrl with a job id.
		return StatusRequest.submitted(JsonRequestHandler.sendRequest(serviceURL + "/createReplica",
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
