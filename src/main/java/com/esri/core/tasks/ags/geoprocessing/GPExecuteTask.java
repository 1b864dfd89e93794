/*
 * Runs a geoprocessing task in one request. It posts the inputs to the service's execute endpoint,
 * reads the answer as a result resource and stores that result's messages on the task. execute
 * only delegates to executeInternal.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/** Runs a task synchronously: "{task}/execute" with the inputs, answered with the outputs. */
class GPExecuteTask extends GPTask {

	private static final long serialVersionUID = 1L;

	GPExecuteTask(GPTaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	GPResultResource executeInternal() throws IOException {
		// GPParameter.requestParams converts the action input's parameter map before sending, and
		// the task's own credentials go with the request.
		GPResultResource result = GPResultResource.fromJson(JsonRequestHandler.sendRequest(serviceURL + "/execute",
				GPParameter.requestParams(getActionInput().generateRequestParams()), getServiceCredentials()));
		// Only the message update takes the task's lock; the request itself runs unlocked.
		synchronized (this) {
			_messages = result.getMessages();
		}
		return result;
	}

	@Override
	public GPResultResource execute() throws IOException {
		return executeInternal();
	}
}
