/*
 * Retrieves a feature service's description: a JSON parser is opened on the service URL with no
 * request parameters, then handed with the URL to FeatureServiceInfo.fromJson, which builds the
 * result. Both constructors pass a null action input, so only the URL and credentials shape the
 * request.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.codehaus.jackson.JsonParser;

public class FeatureServiceInfoTask extends ServiceTask {
	final static private long serialVersionUID = 1l;

	public FeatureServiceInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	public FeatureServiceInfoTask(String url, UserCredentials credentials,
			TaskListener listener) {
		super(null, url, credentials, listener);
	}

	public FeatureServiceInfo fetchFeatureServiceInfo() throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		// The request carries no parameters, so the URL alone selects what is described.
		JsonParser parser = JsonRequestHandler.getParser(
				serviceURL, null, getServiceCredentials());
		return FeatureServiceInfo.fromJson(parser, serviceURL);
	}

	@Override
	public Object execute() throws IOException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
		return this.fetchFeatureServiceInfo();
	}

}
