package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.BatchGeocodeResult;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * It represents the batch geocoding service invoker.
 * 
 */
public class BatchGeocodeTask extends ServiceTask 
{
	private static final long serialVersionUID = 1L;

	
	/**
	 * Creates a new geocoding task.
	 * @param input Parameters required to invoke a geocoding service.
	 * @param url URL of a geocoding service.
	 * @param credentials User credentials.
	 */
	public BatchGeocodeTask(ActionInput input, String url,UserCredentials credentials)
	{
		// Chains to the full constructor with no listener.
		this(input, url, credentials, null);
	}
	
	/**
	 * Creates a new geocoding task and passes a listener for
	 * handling this task's events.
	 * @param input Parameters required to invoke a geocoding service.
	 * @param url URL of a geocoding service.
	 * @param credentials User credentials.
	 * @param listener Geocoding task listener.
	 */
	public BatchGeocodeTask(ActionInput input, String url, UserCredentials credentials,
			TaskListener listener)
	{
		super(input,url,credentials,listener);
	}
	
	/**
	 * Gets the service's possible response: the geocoding result.
	 * @return Geocoding result enclosing all geocoded entities.
	 * @throws JsonParseException
	 */
	public BatchGeocodeResult geocode() throws JsonParseException
	{
		// Posts the input's parameters to the service's "/geocodeAddresses" operation. Checking
		// and parsing the response are left to BatchGeocodeResult.fromJson.
		JsonParser response = JsonRequestHandler.sendRequest(getServiceURL()
				+ "/geocodeAddresses", actionInput.generateRequestParams(), getServiceCredentials());
		return BatchGeocodeResult.fromJson(response);
	}
	
	/**
	 * Invokes the task and executes the logic for geocoding the addresses.
	 * @see ServiceTask#execute()
	 */
	@Override
	public Object execute() throws JsonParseException
	{
		// Runs synchronously: the request is made on the calling thread before this returns.
		return geocode();
	}

}
