/*
 * addGraphic stores each graphic under the next id and widens the full extent to cover it.
 * Visibility is kept apart, as a set of hidden ids. Every method locks the layer, so graphics can
 * be added on one thread while another reads them.
 */
package com.esri.android.map.ags;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Features kept on the device as graphics, all of one geometry type (a KML layer fills one per
 * type). Each graphic added gets an id, by which it is read and shown or hidden. The layer is
 * initialized from the start; its full extent grows with the graphics.
 */
public class ArcGISFeatureLayer extends Layer {

	private final Geometry.Type geometryType;
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private final Set<Integer> hidden = new HashSet<Integer>();
	private int lastId;

	/** @param spatialReference the spatial reference of the graphics' geometries */
	public ArcGISFeatureLayer(Geometry.Type geometryType, SpatialReference spatialReference) {
		this.geometryType = geometryType;
		setDefaultSpatialReference(spatialReference);
		// No listener or map view exists yet, so this only marks the layer initialized.
		initLayer();
	}

	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	/** Adds the graphic, shown, and gives its id. */
	public synchronized int addGraphic(Graphic graphic) {
		// Ids start at 1 and only grow, and the map keeps insertion order, so getGraphicIDs lists
		// them in ascending order.
		int id = ++lastId;
		graphics.put(id, graphic);
		Envelope env = new Envelope();
		if (graphic.getGeometry() != null)
			graphic.getGeometry().queryEnvelope(env);
		// Example: a first graphic spanning x 0 to 10 and y 0 to 5 sets the full extent to that. A
		// second spanning x 8 to 20 and y 2 to 9 widens it to x 0 to 20, y 0 to 9. A graphic
		// without geometry leaves the extent as it was.
		if (!env.isEmpty()) {
			if (getFullExtent() != null)
				env.merge(getFullExtent());
			setFullExtent(env);
		}
		return id;
	}

	/** The graphic with this id; null if none. */
	public synchronized Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public synchronized int[] getGraphicIDs() {
		int[] ids = new int[graphics.size()];
		int i = 0;
		for (int id : graphics.keySet())
			ids[i++] = id;
		return ids;
	}

	public synchronized boolean isGraphicVisible(int id) {
		return graphics.containsKey(id) && !hidden.contains(id);
	}

	public synchronized void setGraphicVisible(int id, boolean visible) {
		if (visible)
			hidden.remove(id);
		else if (graphics.containsKey(id))
			hidden.add(id);
	}
}
