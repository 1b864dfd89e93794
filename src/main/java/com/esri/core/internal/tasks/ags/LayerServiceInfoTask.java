/*
 * Describes one layer of a service. A JSON parser is opened on the layer URL, with dynamic layer
 * parameters when the task was built with them. LayerServiceInfo.fromJson reads the reply, the
 * parser is closed, and the result is given the service URL before it is returned.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;

public class LayerServiceInfoTask extends ServiceTask {
	final static private long serialVersionUID = 1l;

	public LayerServiceInfoTask(DynamicLayerParams params, String url,
			UserCredentials credentials) {
		super(params, url, credentials);
	}
	public LayerServiceInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}
	public LayerServiceInfoTask(String url, UserCredentials credentials,
			TaskListener listener) {
		super(null, url, credentials, listener);
	}

	public LayerServiceInfo fetchLayerServiceInfo() throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		JsonParser parser = JsonRequestHandler.getParser(serviceURL,
				actionInput != null? actionInput.generateRequestParams() : null, getServiceCredentials());

		LayerServiceInfo info = LayerServiceInfo.fromJson(parser);
		parser.close();
		// The URL is set after parsing because this fromJson, unlike the map and feature service
		// readers, is not given it.
		info.setURL(serviceURL);
		return info;
	}

	@Override
	public Object execute() throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		return this.fetchLayerServiceInfo();
	}

}
