/*
 * Lists the items related to one portal item. It sends the input's parameters to
 * "<portal>/content/items/<id>/relatedItems" and builds one PortalItem for each entry in the
 * reply's "relatedItems" array. Each item is linked to the portal from the task input.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalRelatedItemsTask extends ServiceTask {
	
	  private static final long serialVersionUID = 1L;

	  public   PortalRelatedItemsTask(PortalTaskInput actionInput, String portalURL, String itemId, UserCredentials credentials)
	  {
	    this(actionInput, portalURL, itemId, credentials, null);
	  }

	  public   PortalRelatedItemsTask(PortalTaskInput actionInput, String portalURL, String itemId, UserCredentials credentials,
	      TaskListener listener)
	  {
	    super(actionInput, portalURL + "/content/items/" + itemId + "/relatedItems", credentials, listener);
	  }

	  public List getRelatedItems() throws IOException {

		// Created before the request, so a reply that is not a JSON object yields an empty list
		// rather than null.
		final List items = new ArrayList();
		// Casts the action input to PortalTaskInput, so a different input type fails here with
		// ClassCastException.
		final Portal portal = ((PortalTaskInput)getActionInput()).portal;
	    
		final JsonParser parser = JsonRequestHandler.sendRequest(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());

	    if (JsonUtil.isObjectStart(parser)) {

	    	while (parser.nextToken() != JsonToken.END_OBJECT) {

	    		final String fieldName = parser.getCurrentName();
	    		parser.nextToken();

	    		if (fieldName.equals("total")) {	    			
	    			// The "total" count is skipped, so the caller learns the count only from the
	    			// list size.
	    			parser.skipChildren();
	    		}
	    		else if (fieldName.equals("relatedItems")) {
	    			// Each nextToken lands on the start of an item object, which fromJson
	    			// consumes. The loop stops at the closing bracket of the array.
	    			while (parser.nextToken() != JsonToken.END_ARRAY) {
					final PortalItem item = PortalItem.fromJson(parser, portal);

	    				items.add(item);
	    			}
	    		}
	    	}
	    }
	    return items;
	  }

	  @Override
	  public Object execute() throws IOException {
		return getRelatedItems();
	  }

}
