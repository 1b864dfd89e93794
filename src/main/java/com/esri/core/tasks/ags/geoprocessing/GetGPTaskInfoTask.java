/*
 * Fetches one geoprocessing task's description by passing the inherited service URL and
 * credentials to GPTaskInfo.fromUrl.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ActionTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

/** This class encapsulates request/response of getting GP task info. */
class GetGPTaskInfoTask extends ActionTask {

    private static final long serialVersionUID = 1L;

    public GetGPTaskInfoTask(GPBasicTaskParameters params, String serviceUrl,
            UserCredentials credential) {
        this(params, serviceUrl, credential, null);
    }

    public GetGPTaskInfoTask(GPBasicTaskParameters params, String serviceUrl,
            UserCredentials credential, TaskListener listener) {
        super(params, serviceUrl, credential, listener);

        if (params == null) {
            throw new EsriServiceException("The get GP task info task requires input parameters");
        }

        // Stores the parameters as the action input again only when they validate. Failing
        // validation does not throw, and execute never reads the input anyway.
        if (params.validate()) {
            setActionInput(params);
        }
    }

    @Override
    public GPTaskInfo execute() throws IOException {
        return GPTaskInfo.fromUrl(serviceURL, credentials);
    }
}
