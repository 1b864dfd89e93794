/*
 * Fetches a geoprocessing service's description by passing the inherited service URL and
 * credentials to GPServiceInfo.fromUrl. The parameters are checked only in the constructor.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ActionTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParseException;

/** This class encapsulates request/response of getting service info through a GP task. */
class GetGPServiceInfoTask extends ActionTask {

    private static final long serialVersionUID = 1L;

    public GetGPServiceInfoTask(GPBasicTaskParameters params, String serviceUrl, UserCredentials credential) {
        this(params, serviceUrl, credential, null);
    }

    public GetGPServiceInfoTask(GPBasicTaskParameters params, String serviceUrl, UserCredentials credential,
            TaskListener listener) {
        super(params, serviceUrl, credential, listener);

        if (params == null) {
            throw new EsriServiceException("The get GP service info task requires input parameters");
        }

        // Failing validation clears the action input instead of throwing, while null parameters
        // throw. execute works either way because it never reads the input.
        if (!params.validate()) {
            setActionInput(null);
        }
    }

    @Override
    public GPServiceInfo execute() throws JsonParseException {
    	return GPServiceInfo.fromUrl(serviceURL, credentials);
    }
}
