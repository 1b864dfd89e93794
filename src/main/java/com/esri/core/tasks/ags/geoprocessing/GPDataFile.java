/*
 * Holds a file parameter as its URL and converts it to and from the {url} JSON object through the
 * toValue and fromValue hooks of GPParameter.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/** A file by its URL: {url}. */
public class GPDataFile extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String url;

	public GPDataFile(String paramName) {
		super(paramName);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	JsonNode toValue() {
		// Without a URL the value is null rather than an empty object.
		if (url == null)
			return null;
		ObjectNode value = JSON.createObjectNode();
		value.put("url", url);
		return value;
	}

	@Override
	void fromValue(JsonNode value) {
		// A missing url, or a value that is not an object, gives null.
		url = value.path("url").getTextValue();
	}
}
