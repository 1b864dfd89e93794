/*
 * Reads marker symbol JSON and chooses the type by its "type" field. "esriPMS" becomes a
 * PictureMarkerSymbol built from the parsed tree; anything else is kept as its text. A picture
 * marker's JSON is therefore rebuilt on writing, while other markers return their input string
 * unchanged.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;

/**
 * A symbol that marks a point. Read from JSON, a picture marker ("esriPMS") is a
 * {@link PictureMarkerSymbol}; any other marker keeps its JSON, so writing it gives the same JSON.
 */
public abstract class MarkerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/** The marker the JSON describes; null for null JSON. */
	public static MarkerSymbol fromJson(String json) throws IOException {
		if (json == null)
			return null;
		JsonNode node = JsonUtil.readNode(JsonUtil.createParser(json));
		// Without a type field, path gives a missing node whose text is null, so the marker keeps
		// its JSON.
		if ("esriPMS".equals(node.path("type").getTextValue()))
			return new PictureMarkerSymbol(node);
		return new JsonMarkerSymbol(json);
	}

	private static final class JsonMarkerSymbol extends MarkerSymbol {

		private static final long serialVersionUID = 1L;

		private final String json;

		JsonMarkerSymbol(String json) {
			this.json = json;
		}

		@Override
		public String toJson() {
			return json;
		}
	}
}
