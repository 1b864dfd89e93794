/*
 * One input serves both adding and deleting. The attachment to add is not a request parameter and
 * is reached only through the getters. generateRequestParams sends only the delete ids and the
 * version. validate accepts the input once a feature id is set and there is something to add or
 * delete.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An attachment operation on one feature: the attachment to add (bytes or a stream, with its
 * name and content type), or the ids of the attachments to delete, in a geodatabase version.
 */
public class AttachmentActionInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks an unset feature, which validate rejects.
	 */
	private long featureId = -1;
	private String gdbVersion;
	private byte[] data;
	/**
	 * Transient, so a serialized input loses its stream while byte data survives.
	 */
	private transient InputStream stream;
	private String fileName;
	private String contentType;
	private long[] attachmentIds;

	/** The object id of the feature the attachments belong to. */
	public void setObjectId(long objectId) {
		this.featureId = objectId;
	}

	public long getFeatureId() {
		return featureId;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setAttachment(InputStream stream, String fileName, String contentType) {
		this.stream = stream;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	/**
	 * Sets no content type, so any set earlier stays.
	 */
	public void setAttachment(byte[] data, String fileName) {
		this.data = data;
		this.fileName = fileName;
	}

	public byte[] getData() {
		return data;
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

	public void setAttachmentIds(long[] attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	public long[] getAttachmentIds() {
		return attachmentIds;
	}

	/** The ids of the attachments to delete and the version, as request parameters. */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Arrays.toString gives [3, 17] for ids 3 and 17; removing brackets and spaces leaves
		// 3,17.
		if (attachmentIds != null)
			params.put("attachmentIds", Arrays.toString(attachmentIds).replaceAll("[\\[\\] ]", ""));
		// Put even when null; MultipartParams leaves null values out of its form.
		params.put("gdbVersion", gdbVersion);
		return params;
	}

	@Override
	public boolean validate() {
		return featureId >= 0 && (data != null || stream != null || attachmentIds != null);
	}
}
