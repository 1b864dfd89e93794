/*
 * Holds one class break read from JSON (minimum, maximum, label, description, symbol) and writes
 * it back as a JSON object. Fields missing on reading are left out on writing, except
 * classMaxValue, which is always written. The symbol is kept as its own JSON through SymbolHelper
 * and written back raw.
 */
package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.Util;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * One class of a class-breaks renderer: the values up to classMaxValue and the symbol that draws
 * them.
 */
public class ClassBreak implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * NaN marks a missing minimum so toJson can leave it out; 0 could not serve, since 0 is a real
	 * value.
	 */
	double classMinValue = Double.NaN;
	/**
	 * It has no such marker, so a missing maximum reads as 0 and is written back as 0.
	 */
	double classMaxValue;
	String label;
	String description;
	Symbol symbol;

	public ClassBreak(JsonNode json) {
		JsonNode node;
		// A value that is not a number, such as the string "10", is ignored, and the NaN stays.
		if ((node = json.get("classMinValue")) != null && node.isNumber())
			classMinValue = node.getDoubleValue();
		if ((node = json.get("classMaxValue")) != null && node.isNumber())
			classMaxValue = node.getDoubleValue();
		label = Util.readString(json, "label");
		description = Util.readString(json, "description");
		// A missing or null symbol gives null, and toJson then writes no symbol field.
		symbol = SymbolHelper.parseSymbol(json.get("symbol"));
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public String toJson() throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator jg = JsonUtil.createGenerator(writer);
		jg.writeStartObject();
		if (!Double.isNaN(classMinValue))
			jg.writeNumberField("classMinValue", classMinValue);
		jg.writeNumberField("classMaxValue", classMaxValue);
		if (label != null)
			jg.writeStringField("label", label);
		if (description != null)
			jg.writeStringField("description", description);
		if (symbol != null) {
			jg.writeFieldName("symbol");
			// writeRawValue inserts the symbol's JSON text as it is, without parsing it again.
			jg.writeRawValue(symbol.toJson());
		}
		jg.writeEndObject();
		// Closing flushes the generator into the writer before the text is taken.
		jg.close();
		return writer.toString();
	}
}
