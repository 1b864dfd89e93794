/*
 * Pairs a layer renderer with its transparency. It is read from a layer's drawingInfo JSON and
 * written back as the drawingInfo of a dynamic layer.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * How a layer is drawn: its renderer and transparency (percent). Of the REST renderers, a
 * classBreaks renderer is read; other types leave the renderer null.
 */
public class DrawingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Renderer renderer;
	private final int transparency;

	public DrawingInfo(Renderer renderer, int transparency) {
		this.renderer = renderer;
		this.transparency = transparency;
	}

	/** Reads {"renderer":{…},"transparency":n}; null for a JSON null. The parser is left at its end. */
	public static DrawingInfo fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		// An array or a JSON null yields null instead of a DrawingInfo.
		if (json == null || !json.isObject())
			return null;
		// An absent renderer is a missing node whose type reads as null, which leaves the renderer
		// null. An absent transparency gives 0.
		JsonNode renderer = json.path("renderer");
		return new DrawingInfo(ClassBreaksRenderer.TYPE.equals(renderer.path("type").getTextValue())
				? new ClassBreaksRenderer(renderer) : null, json.path("transparency").asInt());
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public int getTransparency() {
		return transparency;
	}

	/** The REST JSON, as a dynamic layer sends it. */
	public String toJson() throws IOException {
		// With no renderer, only the transparency is written, as in {"transparency":50}. Otherwise
		// the renderer's own JSON comes first.
		return "{" + (renderer == null ? "" : "\"renderer\":" + renderer.toJson() + ",") + "\"transparency\":"
				+ transparency + "}";
	}
}
