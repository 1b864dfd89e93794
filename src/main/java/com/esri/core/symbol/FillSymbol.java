/*
 * Turns fill symbol JSON into a symbol that holds the text itself. fromJson parses the text only
 * to check that it is JSON, then wraps the string it was given. toJson therefore returns it
 * unchanged, formatting included.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

/**
 * A symbol that fills an area. Read from JSON, it keeps its JSON, so writing it gives the same
 * JSON back.
 */
public abstract class FillSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/** The fill the JSON describes; null for null JSON. */
	public static FillSymbol fromJson(String json) throws IOException {
		if (json == null)
			return null;
		JsonUtil.readNode(JsonUtil.createParser(json)); // throws for text that is not JSON
		return new JsonFillSymbol(json);
	}

	private static final class JsonFillSymbol extends FillSymbol {

		private static final long serialVersionUID = 1L;

		private final String json;

		JsonFillSymbol(String json) {
			this.json = json;
		}

		@Override
		public String toJson() {
			return json;
		}
	}
}
