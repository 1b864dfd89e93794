/*
 * Checks the unregister parameters, fetches the unRegisterReplica answer as bytes, and reads it
 * into a GeodatabaseTaskResult. Unlike the create and sync tasks, it returns the service's answer
 * directly rather than a job id. call turns any thrown failure into null.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseTaskResult;
import com.esri.core.tasks.geodatabase.UnregisterGeodatabaseParams;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

/**
 * Unregisters a geodatabase (replica) from its feature service ({service}/unRegisterReplica). An
 * error the service answers with is part of the result, not thrown.
 */
public class UnregisterGeodatabaseTask extends ServiceTask<GeodatabaseTaskResult> {

	private static final long serialVersionUID = 1L;

	public UnregisterGeodatabaseTask(UnregisterGeodatabaseParams params, String url, UserCredentials credentials,
			TaskListener<GeodatabaseTaskResult> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public GeodatabaseTaskResult execute() throws IOException {
		// Checked before any request, so a missing geodatabase id never reaches the service.
		if (!actionInput.validate())
			throw new IllegalArgumentException("No geodatabase id to unregister");
		// The whole answer is fetched into memory first, and the parser then reads from those
		// bytes.
		JsonParser parser = JsonUtil.createParser(ServiceRequestHandler.fetchBytes(serviceURL + "/unRegisterReplica",
				actionInput.generateRequestParams(), getServiceCredentials()));
		try {
			// An error object in the answer is read into the result by fromJson rather than
			// thrown.
			return GeodatabaseTaskResult.fromJson(parser);
		} finally {
			// The parser is closed in finally, so it is released even when fromJson throws.
			parser.close();
		}
	}

	/** The result; null when the request failed, which the listener is told of. */
	@Override
	public GeodatabaseTaskResult call() {
		try {
			// Any exception super.call throws, including the IllegalArgumentException from
			// execute, ends here as null.
			return super.call();
		} catch (Exception e) {
			return null;
		}
	}
}
