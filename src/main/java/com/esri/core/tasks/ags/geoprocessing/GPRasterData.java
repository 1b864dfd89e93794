/*
 * Holds a raster's URL and format and writes or reads them as a {url, format} JSON object.
 */
package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/** A raster by its URL and format (e.g. tif): {url, format}. */
public class GPRasterData extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String url;
	private String format;

	public GPRasterData(String paramName) {
		super(paramName);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	JsonNode toValue() {
		// No URL means unset, so the input is sent with a null value; a set URL with no format
		// writes format as JSON null.
		if (url == null)
			return null;
		ObjectNode value = JSON.createObjectNode();
		value.put("url", url);
		value.put("format", format);
		return value;
	}

	@Override
	void fromValue(JsonNode value) {
		// Missing members read as null.
		url = value.path("url").getTextValue();
		format = value.path("format").getTextValue();
	}
}
