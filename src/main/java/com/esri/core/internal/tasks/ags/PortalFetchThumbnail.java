/*
 * Downloads the raw bytes of a portal thumbnail from a URL that the caller has already built, with
 * no request parameters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class PortalFetchThumbnail extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public PortalFetchThumbnail(String thumbnailURL,
			UserCredentials credentials) {
		this(thumbnailURL, credentials, null);
	}

	public PortalFetchThumbnail(String thumbnailURL,
			UserCredentials credentials, TaskListener listener) {
		// Passes no action input, so nothing in this task may rely on actionInput. The URL is used
		// exactly as given.
		super(null, thumbnailURL, credentials, listener);
	}

	@Override
	public byte[] execute() {

		// A null parameter map is sent, so the thumbnail URL must already carry any query it
		// needs.
		return ServiceRequestHandler.fetchBytes(serviceURL, null, getServiceCredentials());
	}

}
