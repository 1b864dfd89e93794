/*
 * Reads one web map layer object: its title, service URL, visibility, reference flag, WMTS
 * identifiers, extent, tiling scheme and embedded features. fromJson takes the whole object as a
 * tree, so the parser ends past it. Each nested object goes to its own reader through a fresh
 * parser over that subtree. Fields missing from the JSON stay null or false, except visibility,
 * which defaults to true.
 */
package com.esri.core.portal;

import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A layer of a web map: an operational layer, or a layer of its base map.
 */
public class WebMapLayer {

	/** Set for the layers of a base map. */
	boolean mIsBaseLayer;
	/** Blank titles of base map layers take the base map's title. */
	String title;
	private String url;
	private boolean reference;
	private boolean visible;
	private String wmtsLayerId;
	private String wmtsTileMatrixSetId;
	private Envelope extent;
	private TileInfo tileInfo;
	private FeatureCollection featureCollection;

	private WebMapLayer() {
	}

	/** Reads the layer object at the parser (on its START_OBJECT) through its end. */
	public static WebMapLayer fromJson(JsonParser parser) throws IOException, PortalException {
		// The parser must stand on the layer's START_OBJECT; WebMap.fromJson calls this once for
		// each element of operationalLayers.
		JsonNode node = JsonUtil.readNode(parser);
		WebMapLayer layer = new WebMapLayer();
		layer.title = node.path("title").getTextValue();
		layer.url = node.path("url").getTextValue();
		// A missing isReference gives false.
		layer.reference = node.path("isReference").getBooleanValue();
		// asBoolean(true) keeps a layer visible unless visibility is present and false; a layer
		// with no visibility field is visible.
		layer.visible = node.path("visibility").asBoolean(true);
		// path on a missing wmtsInfo yields missing nodes, so both WMTS ids are null for other
		// layers without any explicit check.
		layer.wmtsLayerId = node.path("wmtsInfo").path("layerIdentifier").getTextValue();
		layer.wmtsTileMatrixSetId = node.path("wmtsInfo").path("tileMatrixSet").getTextValue();
		// The cast holds only when the JSON describes an envelope; any other geometry there fails
		// with ClassCastException.
		if (node.path("fullExtent").isObject())
			layer.extent = (Envelope) GeometryEngine.jsonToGeometry(node.path("fullExtent").traverse())
					.getGeometry();
		// tileInfo and featureCollection are read only when they are objects; a JSON null or a
		// missing field leaves them null.
		if (node.path("tileInfo").isObject())
			layer.tileInfo = TileInfo.fromJson(node.path("tileInfo").traverse());
		if (node.path("featureCollection").isObject())
			layer.featureCollection = FeatureCollection.fromJson(node.path("featureCollection").traverse());
		return layer;
	}

	public String getTitle() {
		return title;
	}

	/** The URL of the layer's service; null for a layer that carries its features. */
	public String getUrl() {
		return url;
	}

	/** The layer's visibility; true unless the JSON sets it false. */
	public boolean isVisible() {
		return visible;
	}

	/** Whether this base map layer is drawn on top of the operational layers, e.g. labels. */
	public boolean isReference() {
		return reference;
	}

	/** The layer's identifier in its WMTS service. */
	public String getWmtsLayerId() {
		return wmtsLayerId;
	}

	/** The identifier of the tile matrix set the layer's WMTS tiles are in. */
	public String getWmtsTileMatrixSetId() {
		return wmtsTileMatrixSetId;
	}

	/** The full extent of the layer. */
	public Envelope getExtent() {
		return extent;
	}

	/** The tiling scheme of the layer's tiles. */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	/** The features the layer carries itself; null for a layer of a service. */
	public FeatureCollection getFeatureCollection() {
		return featureCollection;
	}
}
