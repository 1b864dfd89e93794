/*
 * Names a file and its content type for a multipart upload. UploadTask puts the file, its name and
 * the type into the multipart part, and the only query parameter is f=json.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file to upload to a service ({service}/uploads/upload) and its content type.
 */
public class UploadParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final File file;
	private final String contentType;

	public UploadParameters(File file, String contentType) {
		this.file = file;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		// Requires the path to be an existing regular file, not a directory, at the moment of the
		// call. UploadTask checks this before opening the file, so a file removed after the check
		// still fails when it is opened.
		return file != null && file.isFile();
	}
}
