/*
 * Asks a layer's /generateRenderer operation to build a renderer from the parameters, and reads
 * the answer as one JSON tree. The answer's type field decides what is built. The class breaks
 * type becomes a ClassBreaksRenderer made from the whole tree, and any other type, including a
 * missing one, fails with that type's name. The two constructors differ only in whether a listener
 * is passed.
 */
package com.esri.core.internal.tasks.ags.generaterenderer;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;

/**
 * Sends GenerateRendererParameters to the layer's "/generateRenderer" and reads the renderer the
 * service made. Of the renderer types, class breaks are read; another type fails.
 */
public class GenerateRendererOperation extends ServiceTask<Renderer> {

	private static final long serialVersionUID = 1L;

	public GenerateRendererOperation(GenerateRendererParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public GenerateRendererOperation(GenerateRendererParameters params, String url, UserCredentials credentials,
			TaskListener<Renderer> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public Renderer execute() throws IOException {
		// Null or invalid parameters fail before any request is sent.
		if (actionInput == null || !actionInput.validate())
			throw new EsriServiceException("The generate renderer task requires a classification definition");
		JsonNode json = JsonUtil.readNode(JsonRequestHandler.sendRequest(serviceURL + "/generateRenderer",
				actionInput.generateRequestParams(), getServiceCredentials()));
		// getTextValue gives null when type is missing or is not text, so the error message then
		// ends in null.
		String type = json.path("type").getTextValue();
		if (!ClassBreaksRenderer.TYPE.equals(type))
			throw new EsriServiceException("Unsupported renderer type: " + type);
		return new ClassBreaksRenderer(json);
	}
}
