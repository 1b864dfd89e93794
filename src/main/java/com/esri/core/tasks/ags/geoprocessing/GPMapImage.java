/*
 * Holds an image the service made, with its link, size and extent, and converts it to and from
 * REST JSON. Only fromValue sets the fields, so an instance gets its content from a service
 * answer.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

/** An image drawn by the service: {mapImage:{href, width, height, extent}}. */
public class GPMapImage extends GPParameter {

	private static final long serialVersionUID = 1L;

	private String url;
	private int width;
	private int height;
	private Envelope extent;

	public GPMapImage(String paramName) {
		super(paramName);
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Envelope getExtent() {
		return extent;
	}

	@Override
	JsonNode toValue() throws IOException {
		// With no link the image counts as unset, and generateValueParams gives it a null value.
		if (url == null)
			return null;
		ObjectNode value = JSON.createObjectNode();
		ObjectNode image = value.putObject("mapImage");
		image.put("href", url);
		image.put("width", width);
		image.put("height", height);
		// The extent goes through GeometryEngine's JSON text and is parsed back into a tree, so it
		// nests as an object rather than as a quoted string.
		if (extent != null)
			image.put("extent", JSON.readTree(GeometryEngine.geometryToJson(null, extent)));
		return value;
	}

	@Override
	void fromValue(JsonNode value) throws IOException {
		// Accepts both the wrapped {mapImage:{...}} form and the bare inner object; for example
		// {href, width:400, height:300} reads the same either way.
		JsonNode image = value.has("mapImage") ? value.get("mapImage") : value;
		url = image.path("href").getTextValue();
		width = image.path("width").asInt();
		height = image.path("height").asInt();
		JsonNode box = image.get("extent");
		// A missing or JSON null extent leaves extent null; anything else is parsed as a geometry
		// and must be an envelope for the cast to hold.
		extent = box == null || box.isNull() ? null : (Envelope) GeometryEngine.jsonToGeometry(box.traverse()).getGeometry();
	}
}
