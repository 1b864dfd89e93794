/*
 * Fetches a service resource as a generic JsonValue: a parser is opened on the URL with no request
 * parameters and with the task's credentials. JsonValue.fromJson then builds the value, and it is
 * also given the URL.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.JsonValue;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class JsonValueTask extends ServiceTask {
	private final static long serialVersionUID = 1l;

	public JsonValueTask(String url, UserCredentials credentials) {
		super(null, url, credentials);

	}

	public JsonValueTask(String url, UserCredentials credentials,
			TaskListener listener) {
		super(null, url, credentials, listener);
	}

	public JsonValue fetchJsonValue() throws JsonParseException {
		JsonParser parser = JsonRequestHandler
				.getParser(serviceURL,
						null, getServiceCredentials());
		return JsonValue.fromJson(parser,serviceURL);
	}

	@Override
	public Object execute() throws JsonParseException {
		return fetchJsonValue();
	}

}
