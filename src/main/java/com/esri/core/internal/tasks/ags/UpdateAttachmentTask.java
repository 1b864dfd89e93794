/*
 * Uploads new attachment content in a multipart request and reads back one edit result. The input
 * supplies the stream, content type and file name for the part, the object id for the path, and,
 * from its request parameters, the attachment id for the query string. The stream is read by the
 * request and is not closed here.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.MultipartParams;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import org.codehaus.jackson.JsonParseException;

/**
 * Uploads the new content of an attachment to {layer}/{oid}/updateAttachment?attachmentId= (multipart
 * part "attachment") and answers the result.
 */
public class UpdateAttachmentTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public UpdateAttachmentTask(AttachmentUpdateInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	/** Null when the answer has no updateAttachmentResult. */
	@Override
	public FeatureEditResult execute() throws JsonParseException {
		AttachmentUpdateInput input = (AttachmentUpdateInput) actionInput;
		MultipartParams upload = new MultipartParams(input.getStream(), input.getContentType(), "attachment",
				input.getFileName());
		// the attachment id goes in the URL, as the multipart form holds only the upload
		String url = serviceURL + "/" + input.getObjectId() + "/updateAttachment?attachmentId="
				+ input.generateRequestParams().get("attachmentId");
		FeatureEditResult[] results = ApplyEditsTask.results(
				JsonRequestHandler.sendRequest(url, upload, 1, getServiceCredentials()), "updateAttachmentResult");
		// When more than one result is read, only the first is returned.
		return results.length == 0 ? null : results[0];
	}
}
