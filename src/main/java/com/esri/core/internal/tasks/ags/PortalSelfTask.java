/*
 * Retrieves the description of the portal itself and parses it into a PortalInfo. Before the
 * request is built, it asks the input's portal which endpoint to use, "/accounts/self" or
 * "/portals/self".
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalException;
import com.esri.core.portal.PortalInfo;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class PortalSelfTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public PortalSelfTask(PortalTaskInput actionInput,
			String portalURL, UserCredentials credentials) {
		this(actionInput, portalURL, credentials, null);
	}

	public PortalSelfTask(PortalTaskInput actionInput,
			String portalURL, UserCredentials credentials, TaskListener listener) {
		// Reads actionInput.portal while the constructor is still running, so both the input and
		// its portal must be non-null or construction fails with NullPointerException.
		super(actionInput,
				buildPortalSelfUrl(portalURL,actionInput.portal.isPreVersion162()), credentials, listener);
		
	}
	
	/**
	 * Example: portal URL ".../sharing/rest" gives ".../sharing/rest/accounts/self" when
	 * isPreVersion162 is true, and ".../sharing/rest/portals/self" when it is false.
	 */
	private static final String buildPortalSelfUrl(String portalURL, boolean isPreVersion162) {
		
		return new StringBuilder().append(portalURL)
									.append(isPreVersion162? "/accounts/self" : "/portals/self")
									.toString();
	}
	

	public PortalInfo getPortalInfo() throws PortalException, JsonParseException {

		final JsonParser parser = JsonRequestHandler.sendRequest(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		
		// Passes the portal from the input to PortalInfo.fromJson along with the parser.
		return PortalInfo.fromJson(parser, ((PortalTaskInput)getActionInput()).portal);
	}

	@Override
	public Object execute() throws PortalException, JsonParseException {
		return getPortalInfo();
	}
}
