/*
 * Holds three permission flags read from a layer's JSON; fromJson fills them once and the getters
 * report them.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Whether users other than a feature's creator may update, delete or query it.
 */
public class OwnershipBasedAccessControlForFeatures implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean allowOthersToUpdate;
	private boolean allowOthersToDelete;
	/**
	 * Starts true and is also read with a true default, so a missing key keeps querying open to
	 * others, whereas missing update and delete flags read as false.
	 */
	private boolean allowOthersToQuery = true;

	/** Reads the layer's object of the same name; null for a JSON null. The parser is left at its end. */
	public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		// A null tree or a value that is not an object gives null rather than an object with
		// default flags.
		if (json == null || !json.isObject())
			return null;
		OwnershipBasedAccessControlForFeatures access = new OwnershipBasedAccessControlForFeatures();
		access.allowOthersToUpdate = json.path("allowOthersToUpdate").asBoolean();
		access.allowOthersToDelete = json.path("allowOthersToDelete").asBoolean();
		access.allowOthersToQuery = json.path("allowOthersToQuery").asBoolean(true);
		return access;
	}

	public boolean isAllowOthersToUpdate() {
		return allowOthersToUpdate;
	}

	public boolean isAllowOthersToDelete() {
		return allowOthersToDelete;
	}

	public boolean isAllowOthersToQuery() {
		return allowOthersToQuery;
	}
}
