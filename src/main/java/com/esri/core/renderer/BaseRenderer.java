/*
 * Gives every renderer a JSON form. toJson opens an object, lets the subclass chain fill it
 * through toJson(JsonGenerator), closes it and returns the text. Subclasses override the generator
 * method and call super first, so "type" leads the object.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A renderer written as a JSON object that starts with its "type".
 */
public abstract class BaseRenderer implements Renderer {

	private static final long serialVersionUID = 1L;

	protected BaseRenderer() {
	}

	/**
	 * The JSON is ignored here; subclasses read their own fields from it.
	 */
	protected BaseRenderer(JsonNode json) {
	}

	protected abstract String getType();

	@Override
	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtil.createGenerator(writer);
		jg.writeStartObject();
		toJson(jg);
		jg.writeEndObject();
		// Closing the generator flushes its output into the writer; without it the returned string
		// could be incomplete.
		jg.close();
		return writer.toString();
	}

	/** Writes this renderer's fields into the object the caller has opened. */
	protected void toJson(JsonGenerator jg) throws IOException {
		jg.writeStringField("type", getType());
	}
}
