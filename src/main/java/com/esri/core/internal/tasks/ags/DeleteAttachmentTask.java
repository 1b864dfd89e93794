/*
 * Sends the ids of one feature's attachments to delete and turns the service's answer into one
 * edit result per attachment. ApplyEditsTask.results reads the array found under
 * deleteAttachmentResults. The request parameters come from the AttachmentActionInput handed to
 * the constructor.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import org.codehaus.jackson.JsonParseException;

/**
 * POSTs the attachment ids to {layer}/{oid}/deleteAttachments and answers a result for each.
 */
public class DeleteAttachmentTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public DeleteAttachmentTask(AttachmentActionInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	/** Never null; empty when the answer has no results. */
	@Override
	public FeatureEditResult[] execute() throws JsonParseException {
		AttachmentActionInput input = (AttachmentActionInput) actionInput;
		// For feature id 12 the request goes to {layer}/12/deleteAttachments.
		return ApplyEditsTask.results(RequestHandler.execute(serviceURL + "/" + input.getFeatureId() + "/deleteAttachments",
				input.generateRequestParams(), true, getServiceCredentials()), "deleteAttachmentResults");
	}
}
