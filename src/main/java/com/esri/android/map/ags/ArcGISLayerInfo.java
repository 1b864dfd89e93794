/*
 * A tree node filled by code in this package. The package-private fields and setters let that code
 * set scales, service info and flags, and addSubLayer links a child both ways. Readers outside get
 * a copy of the sublayer list but the legend list itself.
 */
package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.map.Legend;

import java.util.ArrayList;
import java.util.List;

/**
 * One layer of a map service as a dynamic map service layer lists it: its name and id, scale
 * range and visibility, and its place in the tree of group layers and their sublayers.
 */
public class ArcGISLayerInfo {

	final String name;
	final int id;
	/**
	 * minScale and maxScale stay 0 until code in this package sets them.
	 */
	private double minScale;
	private double maxScale;
	boolean visible = true;
	/** False when the caller left the layer out of the map service layer. */
	boolean included = true;
	LayerServiceInfo layerServiceInfo;
	final List<ArcGISLayerInfo> subLayers = new ArrayList<ArcGISLayerInfo>();
	ArcGISLayerInfo parentLayer;
	private final List<Legend> legend = new ArrayList<Legend>();

	public ArcGISLayerInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public double getMinScale() {
		return minScale;
	}

	void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/** The layer's own flag; it is drawn only when its parents are visible too. */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The layer's legend entries, which the layer's legend request fills; empty until then. */
	public List<Legend> getLegend() {
		return legend;
	}

	public ArcGISLayerInfo getParentLayer() {
		return parentLayer;
	}

	/** The sublayers; empty for a layer that is not a group. */
	public ArcGISLayerInfo[] getLayers() {
		return subLayers.toArray(new ArcGISLayerInfo[0]);
	}

	void addSubLayer(ArcGISLayerInfo layer) {
		subLayers.add(layer);
		// The back link keeps getParentLayer matching the parent's list. A layer added to two
		// parents keeps only the last one as its parent.
		layer.parentLayer = this;
	}
}
