/*
 * Holds the portal a request goes to and, for searches, the query parameters, and makes the
 * request parameters from them. Both fields are package-private so the search tasks can pass them
 * to PortalQueryResultSet.fromJson. Both are transient, so they are lost if the input is
 * serialized.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalQueryParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input of a portal request: the portal it goes to, and for a search the query.
 */
public class PortalTaskInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	final transient Portal portal;
	transient PortalQueryParams queryParams;

	public PortalTaskInput(Portal portal) {
		this.portal = portal;
	}

	public void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	/** JSON answers, with the search parameters of a query. */
	@Override
	public Map generateRequestParams() {
		// Without a query, the map holds only f=json. With one, f is added to the map the query
		// built and replaces any f already in it.
		Map params = queryParams == null ? new LinkedHashMap() : queryParams.generateRequestParams();
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		// Only the portal is required, so a search without query parameters still validates.
		return portal != null;
	}
}
