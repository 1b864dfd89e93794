/*
 * Searches a portal's items. The constructor appends /search to the sharing URL, and getResultSet
 * sends the input's parameters there and parses the answer together with the input's query and
 * portal. Apart from the path, it differs from the group search only in passing false as the last
 * argument of PortalQueryResultSet.fromJson.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalQueryResultSet;

import org.codehaus.jackson.JsonParseException;

public class PortalItemSearchTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public PortalItemSearchTask(PortalTaskInput input, String sharingUrl, UserCredentials credentials) {
		// For example, "<portal>/sharing/rest" gives "<portal>/sharing/rest/search".
		super(input, sharingUrl + "/search", credentials);
	}

	/** The page of items the input's query asks for. */
	public PortalQueryResultSet getResultSet() throws JsonParseException {
		// The cast holds because the constructor accepts only a PortalTaskInput.
		PortalTaskInput input = (PortalTaskInput) actionInput;
		return PortalQueryResultSet.fromJson(JsonRequestHandler.sendRequest(serviceURL,
				input.generateRequestParams(), getServiceCredentials()), input.queryParams, input.portal, false);
	}

	@Override
	public Object execute() throws JsonParseException {
		return getResultSet();
	}
}
