/*
 * Lets a subclass supply images while the map view drives the requests. refresh asks the map view
 * for an image; the map view calls getImage with its size and extent and stores the result through
 * setLastImage. Every helper first copies mapView to a local, because recycle may set it to null
 * on another thread. Each helper falls back to a fixed value when the layer is on no map.
 */
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A layer drawn as one image per view: the map view asks it for the image of its extent and size,
 * and the layer keeps the last one.
 */
public abstract class DynamicLayer extends Layer {

	/**
	 * Shared by all dynamic layers, so handles count 1, 2, 3 across the process and no two layers
	 * get the same one.
	 */
	private static final AtomicLong lastHandle = new AtomicLong();

	/** The engine's handle for the layer; 0 until created. */
	protected long nativeHandle;

	/**
	 * Volatile, so an image stored on one thread is seen by a reader on another.
	 */
	private volatile byte[] lastImage;

	public DynamicLayer(String url) {
		setUrl(url);
	}

	/** Creates the layer in the engine and gives its handle, never 0 here: the engine only counts. */
	protected long create() {
		return lastHandle.incrementAndGet();
	}

	/** The image of the layer for this size in pixels and this extent, in the layer's spatial reference. */
	protected abstract byte[] getImage(int width, int height, Envelope extent);

	/** The image the map view last got for the layer; null until then. */
	public byte[] getLastImage() {
		return lastImage;
	}

	void setLastImage(byte[] image) {
		lastImage = image;
	}

	/** Asks the map view the layer is on for a new image. */
	@Override
	public void refresh() {
		MapView map = mapView;
		if (map != null)
			map.requestImage(this);
	}

	public boolean isWrapAroundEnabled() {
		MapView map = mapView;
		return map != null && map.isWrapAroundEnabled();
	}

	/** The longitude at the middle of the map view's extent; 0 when there is none. */
	public double getCenterMeridan() {
		Envelope extent = wgs84Extent();
		return extent == null ? 0 : extent.getCenterX();
	}

	/** True when the map view's extent goes over the 180th meridian. */
	public boolean isCrossDateline() {
		Envelope extent = wgs84Extent();
		// Example: an extent that projects to longitudes 170 to 190 gives true here, and its
		// center meridian is 180.
		return extent != null && (extent.getXMin() < -180 || extent.getXMax() > 180);
	}

	/** The screen density of the map view in dots per inch; 96 when on none. */
	public int getDpi() {
		MapView map = mapView;
		return map == null ? 96 : map.getResources().getDisplayMetrics().densityDpi;
	}

	private Envelope wgs84Extent() {
		MapView map = mapView;
		Envelope extent = map == null ? null : map.getEnvelope();
		if (extent == null)
			return null;
		return (Envelope) GeometryEngine.project(extent, map.getSpatialReference(),
				SpatialReference.create(SpatialReference.WKID_WGS84));
	}
}
