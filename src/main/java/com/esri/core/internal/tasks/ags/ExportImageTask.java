/*
 * Fetches an exported image as raw bytes. The parameters object builds the request map, which is
 * sent to the service URL with the task's credentials, and execute simply returns that byte array.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.Map;

public class ExportImageTask extends ImageTask {
    final static private long serialVersionUID = 1l;

    public ExportImageTask(ExportImageParameters params,
                           String url,
                           UserCredentials credentials) {
        super(params, url, credentials);
    }

    public ExportImageTask(ExportImageParameters params,
                           String url,
                           UserCredentials credentials, TaskListener listener) {
        super(params, url, credentials, listener);
    }

    @Override
    public byte[] fetchImage() {
        Map params = this.actionInput.generateRequestParams();
        // The listener argument here is null, so no callback is passed for this byte fetch even
        // when a listener was given to the constructor.
        return ServiceRequestHandler.fetchBytesWithListener(getServiceURL(), params, getServiceCredentials(), null);
    }

    @Override
    public Object execute() {
        return this.fetchImage();
    }

}
