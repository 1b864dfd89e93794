/*
 * Abstract base for color ramps, holding only the ramp's type string. The public toJson opens an
 * object and lets the protected toJson write fields; subclasses extend that method after calling
 * it, so "type" comes first.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.Util;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public abstract class ColorRamp {
	private static final String typeKey = "type";

	private String type;

	protected ColorRamp(String type) {
		this.type = type;
	}

	public ColorRamp(JsonNode json) {
		this.type = Util.readString(json, "type");
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = Util.createJsonGenerator(writer);
		jg.writeStartObject();
		toJson(jg);
		jg.writeEndObject();
		jg.close();
		return writer.toString();
	}

	protected void toJson(JsonGenerator jg) throws IOException {
		jg.writeStringField("type", type);
	}

	@Override
	public String toString() {
		return "ColorRamp [type=" + type + "]";
	}
}
