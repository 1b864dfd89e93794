/*
 * Wraps any non-null symbol JSON node as a symbol that holds the node's text, with no parsing by
 * symbol type. Two such symbols are equal exactly when their texts are equal, so the same JSON
 * with its keys in another order counts as different.
 */
package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;

/**
 * Reads symbols from their JSON. A symbol read here keeps its JSON, so writing it gives the same
 * JSON back.
 */
public final class SymbolHelper {

	private SymbolHelper() {
	}

	public static Symbol parseSymbol(JsonNode json) {
		// JSON null, like a missing node, gives no symbol.
		return json == null || json.isNull() ? null : new JsonSymbol(json.toString());
	}

	private static final class JsonSymbol implements Symbol {

		private static final long serialVersionUID = 1L;

		private final String json;

		JsonSymbol(String json) {
			this.json = json;
		}

		@Override
		public String toJson() {
			return json;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof JsonSymbol && json.equals(((JsonSymbol) other).json);
		}

		@Override
		public int hashCode() {
			return json.hashCode();
		}
	}
}
