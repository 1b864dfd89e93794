package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class LayerQueryTask extends ServiceTask {
	final static private long serialVersionUID = 1l;

	/**
	 * Instantiate a query task, which executes a query to find features from a layer in a map service or a feature service, and returns features that
	 * satisfy the given query.
	 * 
	 * @param params
	 *            the query input
	 * @param url
	 *            the URL of the layer
	 * @param credentials
	 *            a token credentials if the service requires one.
	 */
	public LayerQueryTask(QueryInput params,
			String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * The returned stream is left open here; whoever calls this has to close it.
	 */
	public InputStream openQueryStream() {
		QueryInput queryInput = (QueryInput) actionInput;
		Map map =  actionInput.generateRequestParams();
		// These are put after the map is generated, so they replace any same-named entries from
		// the parameters.
		map.put("f", "json");
		map.put("jsonStream", "true");
		// For a dynamic layer "/dynamicLayer" goes between the layer URL and "/query". For
		// example, "<layer>/2" becomes "<layer>/2/dynamicLayer/query" instead of
		// "<layer>/2/query".
		String fullUrl = serviceURL
				+ (queryInput.isDynamicLayer() ? "/dynamicLayer" : "") + "/query";
		return ServiceRequestHandler.openStream(fullUrl,map, getServiceCredentials());
	}

	@Override
	public InputStream execute() {
		return this.openQueryStream();
	}

}
