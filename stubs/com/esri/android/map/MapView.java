/*
 * Stand-in for the map view, whose drawing the native map engine does. This view draws nothing:
 * it holds its layers, spatial reference, extent and load state, owns the location display, fires
 * the status events, and asks its dynamic layers for their images of its extent and size, which
 * they keep. It is loaded once it has a spatial reference (its own, or the first initialized
 * layer's) and an initialized layer.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.portal.WebMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class MapView extends FrameLayout {

	private static final AtomicLong lastHandle = new AtomicLong();

	/** The engine's map, whose handle the location display's natives take. */
	static final class NativeMap {
		final long handle = lastHandle.incrementAndGet();
	}

	final NativeMap nativeMap = new NativeMap();

	/** Set when the location display was started before the map loaded; it starts on loading. */
	volatile boolean pendingLocationDisplayStart;

	private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LocationDisplayManager locationDisplayManager;
	private volatile SpatialReference spatialReference;
	private volatile Envelope extent;
	private volatile boolean loaded;
	private volatile boolean recycled;
	private volatile boolean wrapAround;
	private volatile OnStatusChangedListener onStatusChangedListener;

	public MapView(Context context) {
		this(context, null, null);
	}

	/** A map view in this spatial reference showing this extent; either may be null. */
	public MapView(Context context, SpatialReference spatialReference, Envelope extent) {
		super(context);
		this.spatialReference = spatialReference;
		this.extent = extent;
		locationDisplayManager = new LocationDisplayManager(this);
	}

	public LocationDisplayManager getLocationDisplayManager() {
		return locationDisplayManager;
	}

	public void addLayer(Layer layer) {
		if (recycled)
			return;
		layers.add(layer);
		layer.setMapView(this);
		if (layer.isInitialized())
			layerStatusChanged(layer, STATUS.INITIALIZED);
	}

	/** Adds the layers of the web map, made and added in the background; the listener goes to their builder. */
	public void loadWebMap(WebMap webMap, OnWebMapLoadListener listener) {
		new WebMapLoadTask(this, null, listener).execute(webMap);
	}

	public void removeLayer(Layer layer) {
		if (layers.remove(layer))
			layer.setMapView(null);
	}

	public void removeAll() {
		for (Layer layer : layers)
			removeLayer(layer);
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[0]);
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/** The area shown, in the map's spatial reference; null before there is one. */
	public Polygon getExtent() {
		return toPolygon(extent);
	}

	/** Shows the envelope of the geometry, which is in the map's spatial reference. */
	public void setExtent(Geometry geometry) {
		Envelope envelope = new Envelope();
		geometry.queryEnvelope(envelope);
		extent = envelope;
		requestImages(layers);
	}

	public Point getCenter() {
		Envelope e = extent;
		return e == null ? null : e.getCenter();
	}

	/** Moves the extent, keeping its size, so that its middle is at the point. */
	public void centerAt(Point point) {
		Envelope e = extent;
		setExtent(e == null ? point : new Envelope(point, e.getWidth(), e.getHeight()));
	}

	public boolean isWrapAroundEnabled() {
		return wrapAround;
	}

	/**
	 * Only the flag is kept here; in the ArcGIS map view, wrap-around makes the map display
	 * continue across the 180th meridian.
	 */
	public void enableWrapAround(boolean enable) {
		wrapAround = enable;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isRecycled() {
		return recycled;
	}

	/** Stops the location display and releases the layers; the map takes no more layers. */
	public void recycle() {
		if (recycled)
			return;
		recycled = true;
		locationDisplayManager.shutdown();
		for (Layer layer : layers)
			layer.recycle();
		layers.clear();
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		onStatusChangedListener = listener;
	}

	public OnStatusChangedListener getOnStatusChangedListener() {
		return onStatusChangedListener;
	}

	/** Tells the listener, on the main thread, that the map's status changed. */
	public void fireStatusChanged(STATUS status) {
		fire(this, status);
	}

	/** A failure while the map's content loads: logged, and told as INITIALIZATION_FAILED. */
	public void fireError(Throwable error) {
		Log.e("ArcGIS", "The map could not load its content", error);
		fire(this, STATUS.INITIALIZATION_FAILED);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		requestImages(layers);
	}

	/**
	 * A layer on the map (or in one of its groups) changed its status. An initialized layer may
	 * give the map its spatial reference and extent, and load it; a failure is passed on.
	 */
	void layerStatusChanged(final Layer layer, final STATUS status) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (recycled || layer.mapView != MapView.this)
					return;
				if (status != STATUS.INITIALIZED) {
					fire(layer, status);
					return;
				}
				SpatialReference layerSr = layer.getDefaultSpatialReference();
				if (spatialReference == null)
					spatialReference = layerSr;
				if (extent == null) {
					Envelope layerExtent = layer.getInitialExtent() != null ? layer.getInitialExtent() : layer.getFullExtent();
					if (layerExtent != null)
						extent = (Envelope) GeometryEngine.project(layerExtent, layerSr, spatialReference);
				}
				boolean loading = !loaded && spatialReference != null;
				if (loading) {
					loaded = true;
					fire(MapView.this, STATUS.INITIALIZED);
				}
				fire(layer, STATUS.LAYER_LOADED);
				layer.updateSpatialReferenceStatus(spatialReference != null ? 1 : 0);
				requestImages(Collections.singletonList(layer));
				if (loading && pendingLocationDisplayStart) {
					pendingLocationDisplayStart = false;
					locationDisplayManager.start();
				}
			}
		});
	}

	/** Fetches, on the layer's pool, a new image of the map's extent and size for the layer. */
	void requestImage(final DynamicLayer layer) {
		final Envelope env = extent;
		final int width = getWidth(), height = getHeight();
		if (recycled || env == null || width <= 0 || height <= 0 || !layer.isInitialized() || !layer.isVisible())
			return;
		try {
			layer.getPoolExecutor().submit(new Runnable() {
				@Override
				public void run() {
					try {
						layer.setLastImage(layer.getImage(width, height, env));
					} catch (RuntimeException e) {
						Log.e("ArcGIS", "No image for " + layer.getUrl(), e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// the pool is shut down
		}
	}

	Envelope getEnvelope() {
		return extent;
	}

	static Polygon toPolygon(Envelope e) {
		if (e == null || e.isEmpty())
			return null;
		Polygon polygon = new Polygon();
		polygon.startPath(e.getXMin(), e.getYMin());
		polygon.lineTo(e.getXMin(), e.getYMax());
		polygon.lineTo(e.getXMax(), e.getYMax());
		polygon.lineTo(e.getXMax(), e.getYMin());
		return polygon;
	}

	private void requestImages(List<Layer> layers) {
		for (Layer layer : layers) {
			if (layer instanceof DynamicLayer)
				requestImage((DynamicLayer) layer);
			else if (layer instanceof GroupLayer)
				requestImages(Arrays.asList(((GroupLayer) layer).getLayers()));
		}
	}

	private void fire(final Object source, final STATUS status) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				OnStatusChangedListener listener = onStatusChangedListener;
				if (listener != null)
					listener.onStatusChanged(source, status);
			}
		});
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}
}
