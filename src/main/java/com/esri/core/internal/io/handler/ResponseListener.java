package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

/**
 * The Interface ResponseListener for intercepting HTTP responses before content has been read.
 */
public interface ResponseListener {

  /**
   * Called when a response has occurred, but prior to reading
   * the content.
   *
   * @param response The HTTP response
   * @return true if the listener has fully handled the response.
   */
  boolean onResponseInterception(HttpResponse response);

}
