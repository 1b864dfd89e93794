package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A layer of a web map's feature collection.
 */
public class WebMapSubLayer {

	/** Whether the layer shows in the legend; the collection's setting unless the layer has its own. */
	boolean showLegend;
	private boolean hasShowLegend;

	private WebMapSubLayer() {
	}

	/** Reads the layer object at the parser through its end. */
	public static WebMapSubLayer parse(JsonParser parser) throws IOException {
		JsonNode node = JsonUtil.readNode(parser);
		WebMapSubLayer layer = new WebMapSubLayer();
		layer.hasShowLegend = node.path("showLegend").isBoolean();
		layer.showLegend = node.path("showLegend").getBooleanValue();
		return layer;
	}

	/** Whether the layer's JSON set showLegend itself. */
	public boolean hasShowLegend() {
		return hasShowLegend;
	}

	public boolean isShowLegend() {
		return showLegend;
	}
}
