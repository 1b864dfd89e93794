/*
 * Opens a stream on the data of one portal item. The URL "<portal>/content/items/<id>/data" is
 * built once in the constructor, and the input supplies the query parameters.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class PortalItemDataTask extends ServiceTask {
	
	  private static final long serialVersionUID = 1L;

	  public PortalItemDataTask(PortalTaskInput actionInput, String portalURL, String itemId, UserCredentials credentials)
	  {
	    this(actionInput, portalURL, itemId, credentials, null);
	  }

	  public PortalItemDataTask(PortalTaskInput actionInput, String portalURL, String itemId, 
			  			UserCredentials credentials, TaskListener listener)
	  {
	    super(actionInput,buildItemDataUrl(portalURL,itemId), credentials, listener);
	  }
	  
		/**
		 * Example: ".../sharing/rest" and "abc" give ".../sharing/rest/content/items/abc/data".
		 */
		private static final String buildItemDataUrl(String portalURL, String itemId) {
			
			return  new StringBuilder().append(portalURL)
			.append("/content/items/")
			.append(itemId)
			.append("/data")
			.toString();
		}

	  public InputStream getDataStream() {

		// The stream is returned without being read or closed here, so closing it is left to the
		// caller.
		return ServiceRequestHandler.openStream(serviceURL, actionInput.generateRequestParams(), getServiceCredentials());
	  }

	  @Override
	  public Object execute() {
		return getDataStream();
	  }
}
