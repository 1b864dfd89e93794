/*
 * Runs a reverse geocode by sending the ReverseGeocodeParameters query to "<url>/reverseGeocode".
 * The JSON reply is parsed into a LocatorReverseGeocodeResult.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

import org.codehaus.jackson.JsonParser;

public class ReverseGeocodeTask extends ServiceTask
{
  private static final long serialVersionUID = 1L;

  public ReverseGeocodeTask(ReverseGeocodeParameters input,  String url, UserCredentials credentials)
  {
    this(input, url, credentials, null);
  }

  public ReverseGeocodeTask(ReverseGeocodeParameters input, String url,
      UserCredentials credentials, TaskListener listener)
  {
    super(input, url, credentials, listener);
  }

  public LocatorReverseGeocodeResult reverseGeocode()
  {
    // The operation name is appended to the locator URL given at construction. Every query
    // parameter comes from the input.
    JsonParser response = JsonRequestHandler.sendRequest(getServiceURL() + 
    		"/reverseGeocode", actionInput.generateRequestParams(), getServiceCredentials());
    // The whole reply parser is handed to fromJson, which builds the result.
    return LocatorReverseGeocodeResult.fromJson(response);
  }

  @Override
  public Object execute() {
    return reverseGeocode();
  }
}
