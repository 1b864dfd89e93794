/*
 * Returns a service's JSON reply as text. The parser is opened on the URL with the dynamic layer
 * parameters when given, or with no parameters otherwise. The whole reply is read into one node,
 * and that node's string form is returned after the parser is closed.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class JsonStringTask extends ServiceTask {
	private final static long serialVersionUID = 1l;
    public JsonStringTask(DynamicLayerParams params, String url, UserCredentials credentials) {
           super(params, url, credentials);
    }

    public JsonStringTask(DynamicLayerParams params, String url,
                                UserCredentials credentials, TaskListener listener) {
        super(params,url,credentials,listener);

    }

    public JsonStringTask(String url, UserCredentials credentials) {
        super(null, url, credentials);
    }

    public String fetchJsonString() throws IOException {
        JsonParser parser = JsonRequestHandler
                .getParser(this.serviceURL,
                        this.actionInput != null ? this.actionInput
                                .generateRequestParams() : null, this
                                .getServiceCredentials());
        String jsonString = JsonUtil.readNode(parser).toString();
        // Closing here is possible because the string is built from the node already read into
        // memory.
        parser.close();
		return jsonString;
    }

	@Override
	public String execute() throws IOException {
		return this.fetchJsonString();
	}

}
