/*
 * Retrieves a map service's description by opening a JSON parser on the service URL, with no
 * request parameters and the task's credentials, and passing it with the URL to
 * MapServiceInfo.fromJson. Both constructors set a null action input, and execute just returns the
 * fetched info.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class MapServiceInfoTask extends ServiceTask {
	final static private long serialVersionUID = 1l;

	public MapServiceInfoTask(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	public MapServiceInfoTask(String url, UserCredentials credentials,
			TaskListener listener) {
		super(null, url, credentials, listener);
	}

	public MapServiceInfo fetchMapServiceInfo()
            throws IOException,
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {

        // The URL goes to the reader itself, so no setURL step follows as it does for layer info.
        return  MapServiceInfo.fromJson(JsonRequestHandler.getParser(serviceURL,
                null, getServiceCredentials()), serviceURL);
	}

    @Override
    public Object execute() throws IOException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, ClassNotFoundException {

        return this.fetchMapServiceInfo();
    }

}
