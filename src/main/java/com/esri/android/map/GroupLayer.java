/*
 * Keeps the children in step with the group. Adding a layer gives it the group's map view, and
 * refresh, recycle and setMapView pass on to every child.
 */
package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener.STATUS;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layer that holds other layers. They are on the map view the group is on.
 */
public class GroupLayer extends Layer {

	/**
	 * Copy-on-write, so the loops below run over a snapshot and do not fail with
	 * ConcurrentModificationException when a layer is added meanwhile.
	 */
	private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();

	public GroupLayer() {
		this(true);
	}

	/**
	 * @param initLayer whether the group initializes now; a subclass that loads its layers itself
	 *            passes false
	 */
	public GroupLayer(boolean initLayer) {
		// At construction no listener or map view is set yet, so this only marks the group
		// initialized.
		if (initLayer)
			initLayer();
	}

	public void addLayer(Layer layer) {
		layers.add(layer);
		layer.setMapView(mapView);
		MapView map = mapView;
		// A child that initialized earlier reported its status before it had this map view, so the
		// map view is told here instead.
		if (map != null && layer.isInitialized())
			map.layerStatusChanged(layer, STATUS.INITIALIZED);
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[0]);
	}

	/** Takes every layer out of the group and recycles it. */
	public void removeAll() {
		for (Layer layer : layers) {
			layer.setMapView(null);
			layer.recycle();
		}
		layers.clear();
	}

	@Override
	public void refresh() {
		for (Layer layer : layers)
			layer.refresh();
	}

	@Override
	public void recycle() {
		super.recycle();
		for (Layer layer : layers)
			layer.recycle();
	}

	@Override
	void setMapView(MapView map) {
		super.setMapView(map);
		for (Layer layer : layers)
			layer.setMapView(map);
	}

	/**
	 * The native callback through which the engine asks this layer for a new graphics layer.
	 * Without a native engine there is none, so this is 0.
	 */
	public long getAddGraphicsLayerRequestCallbackHandle() {
		return 0;
	}
}
