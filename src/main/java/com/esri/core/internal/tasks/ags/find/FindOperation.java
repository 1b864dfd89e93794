/*
 * Runs a map service find: it checks the parameters, sends them to the service's /find path, and
 * walks the JSON answer as a stream of tokens. Only the results array is read, each entry parsed
 * by FindResult.fromJson; every other field is skipped together with its children. Parse errors
 * are rethrown as they are, and other I/O errors become an EsriServiceException with the original
 * as its cause.
 */
package com.esri.core.internal.tasks.ags.find;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.find.FindResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Sends FindRequestParameters to the map service's "/find" and reads the found features, in the
 * order the service lists them.
 */
public class FindOperation extends ServiceTask<List<FindResult>> {

	private static final long serialVersionUID = 1L;

	public FindOperation(FindRequestParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public List<FindResult> execute() throws JsonParseException {
		// A null input, or one without search text, fails before any request is sent.
		if (actionInput == null || !actionInput.validate())
			throw new EsriServiceException("The find task requires a search text");
		JsonParser parser = JsonRequestHandler.sendRequest(serviceURL + "/find", actionInput.generateRequestParams(),
				getServiceCredentials());
		List<FindResult> results = new ArrayList<FindResult>();
		try {
			// The answer must begin with an object; otherwise it is reported as unparsable.
			if (!JsonUtil.isObjectStart(parser))
				throw new EsriServiceException("Unable to parse the response of the find task");
			// Each pass reads one field name and then its value; the loop ends at the object's
			// closing brace.
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.getCurrentName();
				// results must hold an array; a results field of any other kind is skipped like
				// any other field.
				if (parser.nextToken() == JsonToken.START_ARRAY && "results".equals(name)) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						FindResult result = FindResult.fromJson(parser);
						// Entries that fromJson returns null for are left out of the list, and
						// their children are skipped.
						if (result != null)
							results.add(result);
						else
							parser.skipChildren();
					}
				} else {
					parser.skipChildren();
				}
			}
		} catch (JsonParseException e) {
			// Caught first because JsonParseException is an IOException; without this clause it
			// would be wrapped by the next one.
			throw e;
		} catch (IOException e) {
			throw (EsriServiceException) new EsriServiceException(e.getMessage()).initCause(e);
		}
		return results;
	}
}
