package com.esri.core.portal;

/**
 * Called on the doOAuthUserAuthenticate thread, which waits for the returned code.
 */
public interface Portal$GetAuthCodeCallback
{

  /**
   * Returns the auth code for the given authorization request.
   * 
   * @param fullUrlRequest
   *            the full authorization request URL
   * @return the auth code
   */
  public String getAuthcode(String fullUrlRequest);
}
