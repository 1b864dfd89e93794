/*
 * Fetches the bytes of a map export by sending the parameters' map to the service URL with /export
 * added; execute just returns what fetchImage gets. No listener is passed to
 * fetchBytesWithListener.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.io.UserCredentials;

/**
 * Exports an image from a map service ({url}/export) as its parameters say.
 */
public class ExportMapTask extends ImageTask {

	private static final long serialVersionUID = 1L;

	/** url is the map service's; the task adds /export. */
	public ExportMapTask(ExportMapParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public byte[] fetchImage() {
		return ServiceRequestHandler.fetchBytesWithListener(getServiceURL() + "/export",
				actionInput.generateRequestParams(), getServiceCredentials(), null);
	}

	@Override
	public byte[] execute() {
		return fetchImage();
	}
}
