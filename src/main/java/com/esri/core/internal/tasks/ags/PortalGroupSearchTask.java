/*
 * Searches a portal's groups. The constructor appends /community/groups to the sharing URL, and
 * getResultSet sends the input's parameters there and parses the JSON answer into a result set.
 * The query parameters and the portal are read straight from PortalTaskInput's package-private
 * fields. The final true is the only difference in parsing from the item search, which passes
 * false.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalQueryResultSet;

import org.codehaus.jackson.JsonParseException;

public class PortalGroupSearchTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public PortalGroupSearchTask(PortalTaskInput input, String sharingUrl, UserCredentials credentials) {
		// For example, "<portal>/sharing/rest" gives "<portal>/sharing/rest/community/groups".
		super(input, sharingUrl + "/community/groups", credentials);
	}

	/** The page of groups the input's query asks for. */
	public PortalQueryResultSet getResultSet() throws JsonParseException {
		// The cast holds because the constructor accepts only a PortalTaskInput.
		PortalTaskInput input = (PortalTaskInput) actionInput;
		return PortalQueryResultSet.fromJson(JsonRequestHandler.sendRequest(serviceURL,
				input.generateRequestParams(), getServiceCredentials()), input.queryParams, input.portal, true);
	}

	@Override
	public Object execute() throws JsonParseException {
		return getResultSet();
	}
}
