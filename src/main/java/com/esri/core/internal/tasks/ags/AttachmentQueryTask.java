/*
 * Builds the URL of a feature's attachment list, or of one attachment's data, from the input's
 * object id and attachment id, then opens it as a stream with the input's request parameters and
 * the task's credentials. The constructor only hands input, URL and credentials to ServiceTask,
 * and execute reads them back as actionInput and serviceURL.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

/**
 * Opens {layer}/{oid}/attachments (the infos as JSON) or {layer}/{oid}/attachments/{id} (the
 * data of one attachment). The stream is left to the caller to close.
 */
public class AttachmentQueryTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public AttachmentQueryTask(AttachmentQueryInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	@Override
	public InputStream execute() {
		AttachmentQueryInput input = (AttachmentQueryInput) actionInput;
		// A negative attachment id selects the list. For object id 7, id -1 gives
		// {layer}/7/attachments, while id 3 gives {layer}/7/attachments/3.
		String url = serviceURL + "/" + input.getObjectId() + "/attachments"
				+ (input.getAttachmentId() < 0 ? "" : "/" + input.getAttachmentId());
		return ServiceRequestHandler.openStream(url, input.generateRequestParams(), getServiceCredentials());
	}
}
