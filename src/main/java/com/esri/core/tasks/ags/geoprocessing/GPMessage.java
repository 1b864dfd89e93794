/*
 * Holds one message of a run, its type and text, and builds the message array from a REST messages
 * array, for jobs and synchronous results alike.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.io.Serializable;

import org.codehaus.jackson.JsonNode;

/** A message of a geoprocessing run: {type, description}, the type e.g. esriJobMessageTypeError. */
public class GPMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final String description;

	GPMessage(String type, String description) {
		this.type = type;
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/** The messages of a REST messages array; none for a missing one. */
	static GPMessage[] fromJson(JsonNode messages) {
		// A null node gives an empty array, so callers never get null; a node with two entries
		// gives two messages.
		GPMessage[] result = new GPMessage[messages == null ? 0 : messages.size()];
		// A missing type or description becomes null.
		for (int i = 0; i < result.length; i++)
			result[i] = new GPMessage(messages.get(i).path("type").getTextValue(),
					messages.get(i).path("description").getTextValue());
		return result;
	}

	@Override
	public String toString() {
		// For example "esriJobMessageTypeError: Invalid input"; a null part prints as "null".
		return type + ": " + description;
	}
}
