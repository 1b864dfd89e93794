/*
 * Fetches the comments on one portal item. The item id is built into the URL, the input supplies
 * the request parameters, and the JSON reply is parsed into a list of PortalItemComment objects.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItemComment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class PortalItemCommentsTask extends ServiceTask {
	
	  private static final long serialVersionUID = 1L;

	  public PortalItemCommentsTask(PortalTaskInput actionInput, String portalURL, String itemId, UserCredentials credentials)
	  {
	    this(actionInput, portalURL, itemId, credentials, null);
	  }

	  public PortalItemCommentsTask(PortalTaskInput actionInput, String portalURL, String itemId, UserCredentials credentials,
	      TaskListener listener)
	  {
	    // Example: portal URL ".../sharing/rest" and item id "abc" give
	    // ".../sharing/rest/content/items/abc/comments".
	    super(actionInput, portalURL + "/content/items/" + itemId + "/comments", credentials, listener);
	  }

	  public List getComments() throws IOException {

		final JsonParser parser = JsonRequestHandler.sendRequest(serviceURL,
				actionInput.generateRequestParams(), getServiceCredentials());
	    
	    // The result is null when the reply is not a JSON object. It is an empty list when the
	    // object has no "comments" field.
	    List comments = null;
	    if (JsonUtil.isObjectStart(parser)) {
	    	comments = new ArrayList();
	    	while (parser.nextToken() != JsonToken.END_OBJECT) {

	    		final String fieldName = parser.getCurrentName();
	    		// Moves onto the field's value, so that an array start is current before the
	    		// comment loop below.
	    		parser.nextToken();

	    		if (fieldName.equals("comments")) {
	    			// Each nextToken moves onto the start of the next comment object, and fromJson
	    			// reads it. The loop ends at the closing bracket of the array.
	    			while (parser.nextToken() != JsonToken.END_ARRAY) {
	    				final PortalItemComment comment = PortalItemComment.fromJson(parser);
	    				comments.add(comment);
	    			}
	    		}
	    		else {
	    			// Any field other than "comments" is skipped, including nested objects and
	    			// arrays.
	    			parser.skipChildren();
	    		}
	    	}
	    }
	    return comments;
	  }

	  @Override
	  public Object execute() throws IOException {
		return getComments();
	  }

}
