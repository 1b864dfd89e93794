package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * It represents the find locations service invoker.
 * 
 */
public class FindLocationsTask extends ServiceTask 
{
	private static final long serialVersionUID = 1L;

	
	/**
	 * Creates a new find locations task.
	 * @param input Parameters required to invoke a find locations service.
	 * @param url URL of a find locations service.
	 * @param credentials User credentials.
	 */
	public FindLocationsTask(FindParameters input, String url,UserCredentials credentials)
	{
		this(input, url, credentials, null);
	}
	
	/**
	 * Creates a new find locations task and passes a listener for
	 * handling this task's events.
	 * @param input Parameters required to invoke a find locations service.
	 * @param url URL of a find locations service.
	 * @param credentials User credentials.
	 * @param listener Find locations task listener.
	 */
	public FindLocationsTask(FindParameters input, String url, UserCredentials credentials,
			TaskListener listener)
	{
		super(input,url,credentials,listener);
	}
	
	/**
	 * Calls "/find" and returns LocatorGeocodeResult items in response order. An object without
	 * "locations" gives an empty list; any non-object response throws EsriServiceException.
	 */
	public List find() throws IOException 
	{
		JsonParser parser = JsonRequestHandler.sendRequest(getServiceURL() + "/find", actionInput.generateRequestParams(), getServiceCredentials());
		
		if (JsonUtil.isObjectStart(parser)) {

			List locations = new ArrayList();
			SpatialReference spatialReference = null;

			while (parser.nextToken() != JsonToken.END_OBJECT) {

				String fieldName = parser.getCurrentName();
				// Moves from the field name to its value, so each branch starts on the value
				// token.
				parser.nextToken();

				if ("locations".equals(fieldName)) {

					while (parser.nextToken() != JsonToken.END_ARRAY) {

						final LocatorGeocodeResult gcr = LocatorGeocodeResult.fromJson(parser);
						
						// "spatialReference" may come before or after "locations". This handles
						// the before case, as each result is read.
						if (spatialReference != null) {
							gcr.setSpatialreference(spatialReference);
						}
						
						locations.add(gcr);
					}

				} else if ("spatialReference".equals(fieldName)) {

					spatialReference = SpatialReference.fromJson(parser);
					
					// Handles the after case: results already collected get the reference
					// afterwards.
					if (!locations.isEmpty()) {
						for (final Iterator it = locations.iterator(); it
								.hasNext();) {
							((LocatorGeocodeResult) it.next())
									.setSpatialreference(spatialReference);
						}
					}
				}
				else {
					// Skips the whole nested value of an unknown field, so the loop stays on the
					// top-level object.
					parser.skipChildren();
				}
			}

			return locations;
		}
		throw new EsriServiceException("This response cannot be parsed.");
	}
	
	/**
	 * Invokes the task and executes the logic for finding locations.
	 * @see ServiceTask#execute()
	 */
	@Override
	public Object execute() throws IOException
	{
		return find();
	}

}
