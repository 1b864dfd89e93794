/*
 * Holds what one attachment update needs: the feature and the attachment, the new bytes as a
 * stream, and the name and content type for the upload part. Only the attachment id becomes a
 * request parameter. The upload task reads the object id for the URL, and the stream, name and
 * type through the getters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The new content of one attachment of a feature: its data as a stream, with its name and
 * content type.
 */
public class AttachmentUpdateInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final long objectId;
	private final long attachmentId;
	/**
	 * Transient because a stream cannot be serialized; after deserialization it is null, so
	 * validate fails.
	 */
	private final transient InputStream stream;
	private final String fileName;
	private final String contentType;

	public AttachmentUpdateInput(long objectId, long attachmentId, InputStream stream, String fileName,
			String contentType) {
		this.objectId = objectId;
		this.attachmentId = attachmentId;
		this.stream = stream;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	public long getObjectId() {
		return objectId;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	/** The attachment to replace, as a request parameter. */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("attachmentId", String.valueOf(attachmentId));
		return params;
	}

	@Override
	public boolean validate() {
		// Both ids must be zero or more and a stream must be present; the file name and content
		// type are not checked.
		return objectId >= 0 && attachmentId >= 0 && stream != null;
	}
}
