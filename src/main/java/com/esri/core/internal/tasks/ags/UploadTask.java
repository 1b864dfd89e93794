/*
 * Sends a file as a multipart POST to the service's uploads/upload path and parses the JSON answer
 * into an UploadResponse. execute checks the parameters, opens the file, sends it with its content
 * type and name, and reads the answer. call wraps the base class's call so that any failure
 * returns null instead of throwing.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.MultipartParams;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParser;

/**
 * Uploads a file to a service as the part "file" of a multipart POST to {service}/uploads/upload.
 */
public class UploadTask extends ServiceTask<UploadResponse> {

	private static final long serialVersionUID = 1L;

	public UploadTask(UploadParameters params, String url, UserCredentials credentials,
			TaskListener<UploadResponse> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public UploadResponse execute() throws IOException {
		UploadParameters params = (UploadParameters) actionInput;
		// Checked here so that a missing file fails, with its path in the message, before any
		// request is sent.
		if (!params.validate())
			throw new IOException("No file to upload: " + params.getFile());
		// Try-with-resources closes the file stream after the answer is read, and also when
		// sending or parsing throws.
		try (InputStream in = new FileInputStream(params.getFile())) {
			JsonParser parser = JsonRequestHandler.sendRequest(serviceURL + "/uploads/upload",
					new MultipartParams(in, params.getContentType(), "file", params.getFile().getName()), 1,
					getServiceCredentials());
			try {
				return UploadResponse.fromJson(parser);
			} finally {
				parser.close();
			}
		}
	}

	/** The service's answer; null when the upload failed, which the listener is told of. */
	@Override
	public UploadResponse call() {
		try {
			return super.call();
		} catch (Exception e) {
			return null;
		}
	}
}
