/*
 * Describes how a new feature starts: the constructor or fromJson fixes name, description,
 * starting attributes and drawing tool, which stay final afterwards. fromJson reads the tree, maps
 * the REST tool name onto DRAWING_TOOL by its spelling, and reads the prototype's attributes
 * through JsonUtil.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A template for new features: a name, a description, the attributes a new feature starts with
 * and the tool that draws its geometry.
 */
public class FeatureTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final Map<String, Object> prototype;
	private final DRAWING_TOOL drawingTool;

	public FeatureTemplate(String name, String description, Map<String, Object> prototype,
			DRAWING_TOOL drawingTool) {
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;
	}

	/**
	 * Reads a REST template, {"name","description","prototype":{"attributes":{…}},"drawingTool"},
	 * with the prototype's attributes as the prototype; the parser is left at its end. A tool name
	 * such as esriFeatureEditToolAutoCompletePolygon gives AUTO_COMPLETE_POLYGON, one not known
	 * here NONE.
	 */
	public static FeatureTemplate fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		JsonNode attributes = json.path("prototype").path("attributes");
		// The tool name loses its prefix, gets an underscore wherever a lower-case letter meets an
		// upper-case one, and is upper-cased, so esriFeatureEditToolFreehand gives FREEHAND; a
		// missing drawingTool gives text that matches no constant.
		String tool = json.path("drawingTool").asText().replaceFirst("^esriFeatureEditTool", "")
				.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
		// The match is by constant name, so a constant added with the converted spelling is picked
		// up without other changes.
		DRAWING_TOOL drawingTool = DRAWING_TOOL.NONE;
		for (DRAWING_TOOL value : DRAWING_TOOL.values())
			if (value.name().equals(tool))
				drawingTool = value;
		return new FeatureTemplate(json.path("name").getTextValue(), json.path("description").getTextValue(),
				attributes.isObject() ? JsonUtil.readAttributes(attributes.traverse()) : null, drawingTool);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, Object> getPrototype() {
		return prototype;
	}

	public DRAWING_TOOL getDrawingTool() {
		return drawingTool;
	}

	/**
	 * The tool a feature template draws its geometry with.
	 */
	public enum DRAWING_TOOL {
		NONE, POINT, LINE, POLYGON, RECTANGLE, FREEHAND, AUTO_COMPLETE_POLYGON, CIRCLE, ELLIPSE
	}
}
