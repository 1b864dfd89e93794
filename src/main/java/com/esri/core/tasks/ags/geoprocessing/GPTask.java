/*
 * Base for geoprocessing action tasks. Both constructors lead to the four-argument one, which
 * passes the parameters to ActionTask and then throws EsriServiceException for parameters that are
 * null or fail validate. The service info and task info getters read back the GPTaskParameters
 * object stored as the action input.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ActionTask;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

/** This class encapsulates base GP task related request/response. */
abstract class GPTask extends ActionTask {

    private static final long serialVersionUID = 1L;

    /**
     * Left for subclasses to fill. Until then getMessages returns null, and it hands back this
     * array itself rather than a copy.
     */
    protected GPMessage _messages[];

    public GPTask(GPTaskParameters params, String serviceUrl, UserCredentials credential) {
        this(params, serviceUrl, credential, null);
    }

    public GPTask(GPTaskParameters params, String url, UserCredentials credential,
            TaskListener listener) {
        super(params, url, credential, listener);

        if (params == null) {
            throw new EsriServiceException("The geoprocess task requires input parameters");
        }

        if (!params.validate()) {
            throw new EsriServiceException("The geoprocess task parameter validation fails");
        }
    }
    
    public synchronized GPMessage[] getMessages() {
        return _messages;
    }
    
    public GPServiceInfo getServiceInfo() {
        GPTaskParameters params = (GPTaskParameters) this.getActionInput();
        return params.getServiceInfo();
    }

    public GPTaskInfo getTaskInfo() {
        GPTaskParameters params = (GPTaskParameters) this.getActionInput();
        return params.getTaskInfo();
    }
}
