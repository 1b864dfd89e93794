package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsInput;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class RelatedRecordsTask extends ServiceTask {
	final static private long serialVersionUID = 1l;

	/**
	 * Instantiate a task which queries the records related to features of a
	 * layer in a map service or a feature service.
	 * 
	 * @param params
	 *            the query input
	 * @param url
	 *            the URL of the layer
	 * @param credentials
	 *            a token credentials if the service requires one.
	 */
	public RelatedRecordsTask(RelatedRecordsInput params, String url,
			UserCredentials credentials) {
		super(params, url, credentials);
	}

	/**
	 * The response stream is handed back unclosed; closing it is the caller's job.
	 */
	public InputStream openRelatedRecordsStream() {
		Map params =  actionInput.generateRequestParams();
		// Added after generation, so f=json and jsonStream=true override any same-named entries.
		params.put("f", "json");
		params.put("jsonStream", "true");
		// The operation name is appended straight to serviceURL, so a trailing slash on the URL
		// would give a double slash.
		String fullUrl = this.serviceURL + "/queryRelatedRecords";
		return ServiceRequestHandler.openStream(fullUrl,params,
				this.getServiceCredentials());
	}

	@Override
	public InputStream execute() {
		return this.openRelatedRecordsStream();
	}

}
