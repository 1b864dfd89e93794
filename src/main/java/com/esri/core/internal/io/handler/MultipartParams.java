/*
 * Builds the multipart POST that JsonRequestHandler sends for an upload: the query parameters
 * become UTF-8 text parts and the file becomes one binary part, taken from the byte array or else
 * from the stream.
 */
package com.esri.core.internal.io.handler;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A file uploaded as one part of a multipart form, from bytes or from a stream.
 */
public class MultipartParams {

	/**
	 * The byte constructor sets only data; the stream constructor sets only stream and
	 * contentType.
	 */
	private final byte[] data;
	private final InputStream stream;
	private final String contentType;
	private final String partName;
	private final String fileName;

	public MultipartParams(byte[] data, String partName, String fileName) {
		this(data, null, null, partName, fileName);
	}

	public MultipartParams(InputStream stream, String contentType, String partName, String fileName) {
		this(null, stream, contentType, partName, fileName);
	}

	private MultipartParams(byte[] data, InputStream stream, String contentType, String partName, String fileName) {
		this.data = data;
		this.stream = stream;
		this.contentType = contentType;
		this.partName = partName;
		this.fileName = fileName;
	}

	/** A POST of the form: the parameters (null values left out) as text parts, then the file. */
	HttpPost createRequest(String url, Map<?, ?> params) {
		MultipartEntityBuilder form = MultipartEntityBuilder.create();
		// Text parts carry UTF-8, so values outside ASCII reach the server unchanged.
		ContentType text = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
		for (Map.Entry<?, ?> param : params.entrySet())
			if (param.getKey() != null && param.getValue() != null)
				form.addTextBody(param.getKey().toString(), param.getValue().toString(), text);
		// When data is null the stream is used, and a null contentType falls back to generic
		// binary.
		if (data != null)
			form.addBinaryBody(partName, data, ContentType.DEFAULT_BINARY, fileName);
		else
			form.addBinaryBody(partName, stream,
					contentType == null ? ContentType.DEFAULT_BINARY : ContentType.parse(contentType), fileName);
		HttpPost post = new HttpPost(url);
		post.setEntity(form.build());
		return post;
	}
}
