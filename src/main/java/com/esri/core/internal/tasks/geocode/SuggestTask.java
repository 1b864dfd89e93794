/*
 * Asks a locator for suggestions by sending the input's parameters to "<url>/suggest". It returns
 * the list that LocatorSuggestionResult.fromJson builds from the reply.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ActionInput;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorSuggestionResult;

import java.util.List;

import org.codehaus.jackson.JsonParser;

public class SuggestTask extends ServiceTask
{
  private static final long serialVersionUID = -8460458048146548887L;
  /**
   * Appended to the locator URL, so the URL given to the constructor must not already end with a
   * slash or with the operation name.
   */
  private static final String SUGGEST_PATH = "/suggest";

  public SuggestTask(ActionInput input, String url, UserCredentials credentials)
  {
    this(input, url, credentials, null);
  }

  public SuggestTask(ActionInput input, String url, UserCredentials credentials, TaskListener listener)
  {
    super(input, url, credentials, listener);
  }

  public List suggest()
  {
    JsonParser response = JsonRequestHandler.sendRequest(getServiceURL() + SUGGEST_PATH,
      actionInput.generateRequestParams(), getServiceCredentials());
    // The list comes straight from fromJson, which reads the whole reply.
    return LocatorSuggestionResult.fromJson(response);
  }

  @Override
  public Object execute()
  {
    return suggest();
  }
}
