/*
 * execute sends the input's parameters with post true and hands the parser to results. results
 * reads the whole answer into a tree, closes the parser and gathers the edit results under the
 * three keys into one array. results takes any keys and is visible to the package.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * POSTs the edits to {layer}/applyEdits and answers the results of the adds, the updates and the
 * deletes, in this order.
 */
public class ApplyEditsTask extends ServiceTask {

	private static final long serialVersionUID = 1L;

	public ApplyEditsTask(EditFeaturesInput input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	@Override
	public FeatureEditResult[] execute() throws JsonParseException {
		return results(RequestHandler.execute(serviceURL + "/applyEdits", actionInput.generateRequestParams(), true,
				getServiceCredentials()), "addResults", "updateResults", "deleteResults");
	}

	/**
	 * The edit results of an answer under each key in turn: one for an object, each of an array,
	 * none when the key is missing. The parser is closed.
	 */
	static FeatureEditResult[] results(JsonParser parser, String... keys) throws JsonParseException {
		// Example: addResults holding two results, no updateResults and a deleteResults object
		// give an array of three, the two adds and then the delete.
		List<FeatureEditResult> results = new ArrayList<FeatureEditResult>();
		try {
			JsonNode answer = JsonUtil.readNode(parser);
			parser.close();
			for (String key : keys) {
				// A null tree gives no results.
				JsonNode value = answer == null ? null : answer.get(key);
				if (value != null && value.isObject())
					results.add(FeatureEditResult.fromJson(value.traverse()));
				else if (value != null)
					for (JsonNode result : value)
						results.add(FeatureEditResult.fromJson(result.traverse()));
			}
		} catch (JsonParseException e) {
			// Rethrown as it is, so a parse error is not wrapped twice.
			throw e;
		} catch (IOException e) {
			// Any other I/O error becomes a JsonParseException at the parser's last location,
			// keeping the cause.
			throw new JsonParseException(e.getMessage(), parser.getCurrentLocation(), e);
		}
		return results.toArray(new FeatureEditResult[results.size()]);
	}
}
