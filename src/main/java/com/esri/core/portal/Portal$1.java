package com.esri.core.portal;

import com.esri.core.internal.io.handler.TokenResponseParser;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.oauth.TokenTaskResult;
import com.esri.core.map.CallbackListener;

/**
 * Listener for the token task started by startOAuthTask.
 */
class Portal$1 implements TaskListener
{

  final Portal portal;
  final CallbackListener listener;
  final String sharingUrl;
  final String clientId;
  final String redirectUri;

  Portal$1(Portal portal, CallbackListener listener, String sharingUrl, String clientId, String redirectUri) {
    super();
    this.portal = portal;
    this.listener = listener;
    this.sharingUrl = sharingUrl;
    this.clientId = clientId;
    this.redirectUri = redirectUri;
  }

	public void handleResult(short opId, TokenTaskResult result) {

		// Credentials are replaced before the listener runs, so the callback receives an
		// authenticated portal.
		portal.credentials = TokenResponseParser.createCredentials(sharingUrl,
			      clientId, redirectUri, result);
		listener.onCallback(portal);
	}

  @Override
  public void onCompletion(short opId, Object result)
  {
    // Throws ClassCastException if the result is not a TokenTaskResult.
    this.handleResult(opId, (TokenTaskResult) result);
  }

  @Override
  public void onError(Throwable e)
  {
    listener.onError(e);
  }

}
