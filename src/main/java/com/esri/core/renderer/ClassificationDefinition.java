/*
 * Holds a classification type name with an optional base symbol and color ramp, read from JSON and
 * written back. The ramp's "type" value picks the subclass, "algorithmic" or "multipart"; any
 * other value leaves the ramp null.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.Util;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class ClassificationDefinition {
	protected String _type;
	private Symbol baseSymbol;
	private ColorRamp colorRamp;

	public ClassificationDefinition() {
	}

	public ClassificationDefinition(JsonNode json) {

		// A missing "type" throws NullPointerException.
		_type = json.get("type").getTextValue();
		JsonNode baseSymbolNode = json.get("baseSymbol");
		JsonNode colorRampNode = json.get("colorRamp");
		if (baseSymbolNode != null) {
			try {
				// A symbol that fails to parse is printed and left null, so construction still
				// succeeds.
				this.baseSymbol = Util.parseSymbol(baseSymbolNode.traverse());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (colorRampNode != null) {
			// A ramp node with no "type" throws NullPointerException here.
			String rampType = colorRampNode.get("type").getTextValue();
			if ("algorithmic".equals(rampType)) {
				this.colorRamp = new AlgorithmicColorRamp(colorRampNode);
			} else if ("multipart".equals(rampType)) {
				this.colorRamp = new MultipartColorRamp(colorRampNode);
			}
		}
	}

	public Symbol getBaseSymbol() {
		return baseSymbol;
	}

	public ColorRamp getColorRamp() {
		return colorRamp;
	}

	public void setBaseSymbol(Symbol baseSymbol) {
		this.baseSymbol = baseSymbol;
	}

	public void setColorRamp(ColorRamp colorRamp) {
		this.colorRamp = colorRamp;
	}

	/**
	 * Wraps the fields written by the protected toJson in one JSON object and returns the text;
	 * subclasses add fields by overriding that method.
	 */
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
		jg.writeStringField("type", _type);

		if (baseSymbol != null) {
			jg.writeFieldName("baseSymbol");
			jg.writeRawValue(baseSymbol.toJson());
		}

		if (colorRamp != null) {
			jg.writeFieldName("colorRamp");
			jg.writeRawValue(colorRamp.toJson());
		}

	}

	@Override
	public String toString() {
		return "ClassificationDefinition [baseSymbol=" + baseSymbol
				+ ", colorRamp=" + colorRamp + ", type=" + _type + "]";
	}

}
