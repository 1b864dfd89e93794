package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServiceVersionTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new service version task.
	 * 
	 * @param actionInput
	 *            Actual request parameters
	 * @param url
	 *            URL of a service.
	 * @param credentials
	 *            User credentials
	 */
	public ServiceVersionTask(PortalTaskInput actionInput, String url,
			UserCredentials credentials) {
		super(actionInput, url, credentials);
	}

	/**
	 * Creates a new service version task.
	 * 
	 * @param actionInput
	 *            Actual request parameters
	 * @param url
	 *            URL of a service.
	 * @param credentials
	 *            User credentials
	 * @param listener
	 *            Task listener
	 */
	public ServiceVersionTask(PortalTaskInput actionInput, String url,
			UserCredentials credentials, TaskListener listener) {
		super(actionInput, url, credentials, listener);
	}

	/**
	 * Returns "currentVersion" as text, for example 10.21 becomes "10.21". Returns null when the
	 * field is absent or the response is not a JSON object.
	 */
	public String getCurrentVersion() throws IOException

	{

		String version = null;

		final JsonParser parser = JsonRequestHandler.sendRequest(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());

		if (JsonUtil.isObjectStart(parser)) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				final String fieldName = parser.getCurrentName();
				// Moves from the field name to its value token.
				parser.nextToken();

				if (fieldName.equals("currentVersion")) {
					version = parser.getText();
					// Stops at the first match and leaves the rest of the response unread.
					break;
				}
				parser.skipChildren();
			}
		}

		return version;
	}

	/**
	 * Invokes the task and executes the logic.
	 * 
	 * @see ServiceTask#execute()
	 */
	@Override
	public Object execute() throws IOException {
		return getCurrentVersion();
	}
}
