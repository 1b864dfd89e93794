/*
 * Loads the profile of the user named in the credentials, from
 * "<portal>/community/users/<userName>". It gives no result when there is no user to look up.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class PortalUserTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public PortalUserTask(PortalTaskInput actionInput,
			String portalURL, UserCredentials credentials) {
		this(actionInput, portalURL, credentials, null);
	}

	public PortalUserTask(PortalTaskInput actionInput,
			String portalURL, UserCredentials credentials, TaskListener listener) {
		super(actionInput,
				buildUserUrl(portalURL,credentials), credentials, listener);
		
	}
	
	/**
	 * With null credentials, StringBuilder appends the text "null" and the URL ends in
	 * "/community/users/null". Such a URL is never requested, because getPortalUser returns early.
	 */
	private static final String buildUserUrl(String portalURL, UserCredentials credentials) {
		
		return new StringBuilder().append(portalURL)
								.append("/community/users/")
								.append(credentials != null ? credentials.getUserName() : null)
								.toString();
	}
	

	public PortalUser getPortalUser() throws JsonParseException
	{
        // Returns null without any network call when there are no credentials or no user name.
        if ((credentials == null) || (credentials.getUserName() == null)) {
            return null;
        }
		final JsonParser parser = JsonRequestHandler.sendRequest(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
	
		// Links the parsed user to the portal taken from the PortalTaskInput.
		return PortalUser.fromJson(parser,((PortalTaskInput)getActionInput()).portal);
	}

	@Override
	public Object execute() throws JsonParseException
	{
		return getPortalUser();
	}
}
