/*
 * Uploads one attachment to a feature in a feature service layer and returns the edit outcome. The
 * request URL comes from the service URL and the input's feature id, with an optional geodatabase
 * version. The file travels either as a byte array or as a stream with a content type. The JSON
 * reply is then read field by field, and only the "addAttachmentResult" field is turned into a
 * FeatureEditResult.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.MultipartParams;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class AddAttachmentTask extends ServiceTask 
{
	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentActionInput actionInput,String serviceUrl,UserCredentials credentials) {
		super(actionInput, serviceUrl,credentials);
	}
	
	/**
	 * Creates a new add attachment task.
	 * @param serviceUrl URL of a feature service layer.
	 */
	public AddAttachmentTask(AttachmentActionInput actionInput,String serviceUrl,UserCredentials credentials,
			TaskListener listener)
	{
		super(actionInput,serviceUrl,credentials,listener);
	}
	
	public FeatureEditResult addAttachment() throws IOException
	{
	     AttachmentActionInput input = (AttachmentActionInput)actionInput;
	     // Example: serviceURL ".../FeatureServer/0", feature id 12 and gdbVersion "v2" give
	     // ".../FeatureServer/0/12/addAttachment?gdbVersion=v2". With a null gdbVersion, nothing
	     // follows "/addAttachment".
	     final StringBuilder urlBuilder = new StringBuilder(serviceURL).append('/')
	    							  .append(input.getFeatureId())
	    							  .append("/addAttachment")
	    							  .append(input.getGdbVersion() == null ? "" : "?gdbVersion="+input.getGdbVersion());
	     
	     // Byte data takes precedence: the stream and content type are used only when getData() is
	     // null. Both forms send the file under the part name "attachment" with the input's file
	     // name.
	     MultipartParams multipartParams = input.getData() != null ? 
	    		 							new MultipartParams(input.getData(), "attachment", input.getFileName()) :
	    		 							new MultipartParams(input.getStream(),input.getContentType(),"attachment",input.getFileName());

		JsonParser parser = JsonRequestHandler.sendRequest(
				urlBuilder.toString(), multipartParams, 1, getServiceCredentials());

		// Stays null when the reply object has no "addAttachmentResult" field.
		FeatureEditResult updateResult = null;
		if (JsonUtil.isObjectStart(parser)) 
		{
			while (parser.nextToken() != JsonToken.END_OBJECT) 
			{
				final String fieldName = parser.getCurrentName();
				// Steps from the field name onto its value, so that fromJson or skipChildren
				// starts on the value token.
				parser.nextToken();

				if ("addAttachmentResult".equals(fieldName)) {
					updateResult = FeatureEditResult.fromJson(parser);
				} else {
					// Moves past a nested object or array as a whole, so its inner fields are not
					// read as top-level ones.
					parser.skipChildren();
				}
			}
		}
		else
		{
			// Thrown when the reply does not begin with a JSON object.
			throw new EsriServiceException("Unable to parse the Add Attachement result response.");
		}

		parser.close();
		return updateResult;
	}
	/**
	 * Invokes the task and executes the logic.
	 * @see ServiceTask#execute()
	 * @throws IOException
	 * 
	 */
	@Override
	public FeatureEditResult execute() throws IOException
	{
		return addAttachment();
	}
}
