package com.esri.core.map;

import java.io.Serializable;
import java.util.Map;

/**
 * A template for new features: a name, a description, the attributes a new feature starts with
 * and the tool that draws its geometry.
 */
public class FeatureTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final Map<String, Object> prototype;
	private final FeatureTemplate$DRAWING_TOOL drawingTool;

	public FeatureTemplate(String name, String description, Map<String, Object> prototype,
			FeatureTemplate$DRAWING_TOOL drawingTool) {
		this.name = name;
		this.description = description;
		this.prototype = prototype;
		this.drawingTool = drawingTool;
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

	public FeatureTemplate$DRAWING_TOOL getDrawingTool() {
		return drawingTool;
	}
}
