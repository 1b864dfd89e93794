/*
 * Reads the answer of a synchronous run into its outputs and messages. Each output goes through
 * GPParameter.createFromJson, so types are picked the same way as for job results.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/** What a synchronous run answers: its output parameters and messages, {results:[…], messages:[…]}. */
public class GPResultResource {

	private final GPParameter[] outputParameters;
	private final GPMessage[] messages;

	GPResultResource(GPParameter[] outputParameters, GPMessage[] messages) {
		this.outputParameters = outputParameters;
		this.messages = messages;
	}

	public static GPResultResource fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		// A missing results member reads as size 0, which gives an empty array.
		JsonNode results = json.path("results");
		GPParameter[] parameters = new GPParameter[results.size()];
		// Each element is parsed again from its own tree. An element that is not an object leaves
		// a null in the array, and an unknown dataType fails the whole read.
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = GPParameter.createFromJson(results.get(i).traverse());
		return new GPResultResource(parameters, GPMessage.fromJson(json.get("messages")));
	}

	public GPParameter[] getOutputParameters() {
		return outputParameters;
	}

	public GPMessage[] getMessages() {
		return messages;
	}
}
