/*
 * Reads one layer of a feature collection: whether it shows in the legend, its name and geometry
 * type from the layer definition, and its features from the feature set. The whole object is read
 * as a tree first. The feature set is then written back to text and parsed again by
 * FeatureResultFactory, and each item it returns is taken as a graphic.
 */
package com.esri.core.portal;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.query.FeatureResultFactory;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A layer of a web map's feature collection: its layer definition's name and geometry type, and
 * the features of its feature set.
 */
public class WebMapSubLayer {

	/** Whether the layer shows in the legend; the collection's setting unless the layer has its own. */
	boolean showLegend;
	/**
	 * Tells "showLegend false" apart from "no showLegend", since both leave showLegend false after
	 * parsing.
	 */
	private boolean hasShowLegend;
	private String name;
	private Geometry.Type geometryType;
	private SpatialReference spatialReference;
	private final List<Graphic> graphics = new ArrayList<Graphic>();

	private WebMapSubLayer() {
	}

	/** Reads the layer object at the parser through its end. */
	public static WebMapSubLayer parse(JsonParser parser) throws IOException {
		JsonNode node = JsonUtil.readNode(parser);
		WebMapSubLayer layer = new WebMapSubLayer();
		// isBoolean is false for a missing node or a non-boolean value, so only a real true or
		// false counts as the layer's own setting.
		layer.hasShowLegend = node.path("showLegend").isBoolean();
		layer.showLegend = node.path("showLegend").getBooleanValue();
		JsonNode definition = node.path("layerDefinition"), featureSet = node.path("featureSet");
		layer.name = definition.path("name").getTextValue();
		// The definition's geometryType wins when it is text; otherwise the feature set's is
		// passed, which is null when neither gives one.
		layer.geometryType = JsonUtil.toGeometryType(definition.path("geometryType").isTextual()
				? definition.path("geometryType").getTextValue() : featureSet.path("geometryType").getTextValue());
		// Only the feature set supplies the spatial reference; the layer definition's is not read.
		if (featureSet.path("spatialReference").isObject())
			layer.spatialReference = SpatialReference.fromJson(featureSet.path("spatialReference").traverse());
		// Without a feature set object the graphics list stays empty. featureSet.toString writes
		// the node back as JSON text for the factory, and each returned item is cast to Graphic.
		if (featureSet.isObject())
			for (Object feature : FeatureResultFactory.fromJson(featureSet.toString()))
				layer.graphics.add((Graphic) feature);
		return layer;
	}

	/** Whether the layer's JSON set showLegend itself. */
	public boolean hasShowLegend() {
		return hasShowLegend;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public String getName() {
		return name;
	}

	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	/** The feature set's spatial reference; null when it gives none. */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public List<Graphic> getGraphics() {
		return graphics;
	}
}
