/*
 * Sends the parameters' request to the OAuth endpoint they name under the sharing URL, through
 * EsriRequestBase.requestToken. No user credentials are given, because the request carries the
 * client id itself.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.EsriRequestBase;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;

import java.io.IOException;

/**
 * Gets an OAuth token from a portal: POSTs the request to {sharing}/oauth2/{operation}.
 */
public class GetTokenTask extends ServiceTask<TokenTaskResult> {

	private static final long serialVersionUID = 1L;

	public GetTokenTask(GetTokenTaskParameters params, String sharingUrl, TaskListener<TokenTaskResult> listener) {
		super(params, sharingUrl, null, listener);
	}

	@Override
	public TokenTaskResult execute() throws IOException {
		// The cast holds because the constructor accepts only GetTokenTaskParameters.
		GetTokenTaskParameters params = (GetTokenTaskParameters) actionInput;
		// For the client credentials grant this is {sharing}/oauth2/token, and for a device
		// {sharing}/oauth2/registerDevice.
		return EsriRequestBase.requestToken(serviceURL + "/oauth2/" + params.getOperation(),
				params.generateRequestParams());
	}
}
