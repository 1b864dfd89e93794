/*
 * Loads the description of one portal item from "<portal>/content/items/<id>" and turns the JSON
 * reply into a PortalItem. The PortalItem is tied to the portal carried by the task input.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class PortalItemTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public PortalItemTask(PortalTaskInput actionInput,
			String portalURL, String itemId, UserCredentials credentials) {
		this(actionInput, portalURL, itemId, credentials, null);
	}

	public PortalItemTask(PortalTaskInput actionInput,
			String portalURL, String itemId,  UserCredentials credentials, TaskListener listener) {
		super(actionInput,
				buildItemUrl(portalURL,itemId), credentials, listener);
		
	}
	
	/**
	 * Example: ".../sharing/rest" and "abc" give ".../sharing/rest/content/items/abc".
	 */
	private static final String buildItemUrl(String portalURL, String itemId) {
		
		return new StringBuilder().append(portalURL).append("/content/items/").append(itemId).toString();
	}
	

	public PortalItem getPortalItem() throws JsonParseException {

		final JsonParser parser = JsonRequestHandler.sendRequest(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
		
		// Casts the action input to PortalTaskInput, so the task must have been built with one.
		// Its portal field is handed to the parsed item.
		return PortalItem.fromJson(parser, ((PortalTaskInput)getActionInput()).portal);
	}

	@Override
	public Object execute() throws JsonParseException{
		return getPortalItem();
	}
}
