/*
 * Status flows one way: initLayer, which a subclass calls after its own loading, goes through
 * changeStatus. changeStatus marks the layer initialized, then tells the listener and then the map
 * view. Fields read from several threads are volatile, and every method that uses mapView copies
 * it to a local first, since recycle may set it to null at any time. Each layer gets one worker
 * thread on demand through getServiceExecutor, and other work can go to the shared pool. recycle
 * shuts the worker down.
 */
package com.esri.android.map;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.UserCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the map's layers. Each layer has an id of its own for the life of the process. A layer
 * keeps its service's URL, name, credentials and description, its spatial reference and extents,
 * its scale range, visibility and status. It tells its listener and its map view when its status
 * changes.
 */
public abstract class Layer {

	/**
	 * Shared by all layers: the first layer created gets id 1, the next 2, and so on.
	 */
	private static final AtomicLong lastId = new AtomicLong();

	private final long id = lastId.incrementAndGet();

	private volatile String url;
	private volatile String name;
	private volatile SpatialReference defaultSpatialReference;
	private volatile Envelope fullExtent;
	private volatile Envelope initialExtent;
	/**
	 * minScale and maxScale start at 0 and change only through initializeMinMaxScale.
	 */
	private double minScale;
	private double maxScale;
	private volatile boolean visible = true;
	private volatile boolean initialized;
	private volatile boolean recycled;
	private boolean fromWebMap;
	private boolean showLegend = true;
	private volatile OnStatusChangedListener onStatusChangedListener;
	/**
	 * Guarded by the layer's monitor: getServiceExecutor is synchronized and recycle locks the
	 * same object.
	 */
	private ExecutorService serviceExecutor;
	private final Map<Integer, ArcGISPopupInfo> popupInfos = new ConcurrentHashMap<Integer, ArcGISPopupInfo>();

	/** The map view the layer is on, or null. */
	volatile MapView mapView;

	protected volatile UserCredentials credentials;

	/** The service's description once read; what it holds depends on the layer. */
	protected volatile Object serviceInfo;

	public long getID() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	/** The spatial reference the layer is shown in: its map view's, or else its own. */
	public SpatialReference getSpatialReference() {
		MapView map = mapView;
		SpatialReference sr = map == null ? null : map.getSpatialReference();
		// Example: on a map view with no spatial reference yet, the layer's own default is
		// returned.
		return sr != null ? sr : defaultSpatialReference;
	}

	/** The spatial reference of the layer's own data. */
	public SpatialReference getDefaultSpatialReference() {
		return defaultSpatialReference;
	}

	public void setDefaultSpatialReference(SpatialReference sr) {
		defaultSpatialReference = sr;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	protected void setFullExtent(Envelope extent) {
		fullExtent = extent;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	/** Set before initialization, it is taken as WGS 1984 by a layer that projects it. */
	public void setInitialExtent(Envelope extent) {
		initialExtent = extent;
	}

	/** The area shown: the map view's extent, or else the layer's full extent; null if none. */
	public Polygon getExtent() {
		MapView map = mapView;
		Polygon extent = map == null ? null : map.getExtent();
		return extent != null ? extent : MapView.toPolygon(fullExtent);
	}

	/** The width in pixels of the map view the layer is on; 0 when on none. */
	public int getWidth() {
		MapView map = mapView;
		return map == null ? 0 : map.getWidth();
	}

	public int getHeight() {
		MapView map = mapView;
		return map == null ? 0 : map.getHeight();
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	protected void initializeMinMaxScale(double minScale, double maxScale) {
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isRecycled() {
		return recycled;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public boolean isFromWebMap() {
		return fromWebMap;
	}

	public void setFromWebMap(boolean fromWebMap) {
		this.fromWebMap = fromWebMap;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		onStatusChangedListener = listener;
	}

	/**
	 * Sets the status: INITIALIZED marks the layer initialized. The listener is told on this
	 * thread, the map view on its own.
	 */
	protected void changeStatus(STATUS status) {
		// The flag is set before anyone is told, so a listener or map view that calls
		// isInitialized during the callback sees true.
		if (status == STATUS.INITIALIZED)
			initialized = true;
		// Read once into a local, so a listener cleared on another thread cannot become null
		// between the check and the call.
		OnStatusChangedListener listener = onStatusChangedListener;
		if (listener != null)
			listener.onStatusChanged(this, status);
		MapView map = mapView;
		if (map != null)
			map.layerStatusChanged(this, status);
	}

	/** Reads what the layer needs; a subclass does its own part first, then calls this. */
	protected void initLayer() {
		changeStatus(STATUS.INITIALIZED);
	}

	/**
	 * The map view calls this once it shows the initialized layer in its spatial reference;
	 * success is above 0 when it could.
	 */
	protected void updateSpatialReferenceStatus(int success) {
	}

	/** The URL that queries the layer's sublayer with this id; null when the layer has none. */
	public String getQueryUrl(int layerId) {
		return null;
	}

	/** The popup definition of the sublayer with this id, or null when none is set. */
	public ArcGISPopupInfo getPopupInfo(int layerId) {
		return popupInfos.get(layerId);
	}

	/** Sets the popup definition of the sublayer with this id; null removes it. */
	public void setPopupInfo(int layerId, ArcGISPopupInfo popupInfo) {
		// ConcurrentHashMap rejects null values, so null is turned into a removal instead of a
		// put.
		if (popupInfo == null)
			popupInfos.remove(layerId);
		else
			popupInfos.put(layerId, popupInfo);
	}

	/** Draws the layer anew; the base layer has nothing of its own to fetch. */
	public void refresh() {
	}

	/** Releases the layer: it leaves its map view, and its executor takes no more work. */
	public void recycle() {
		// recycled is set before the lock is taken. A getServiceExecutor call that runs at the
		// same time or later sees it and shuts down any executor it makes.
		recycled = true;
		// Once off its map view, the layer's later status changes no longer reach the map view.
		mapView = null;
		synchronized (this) {
			if (serviceExecutor != null)
				serviceExecutor.shutdown();
		}
	}

	/** The layer's own thread, so its loads and reloads run one after another. */
	public synchronized ExecutorService getServiceExecutor() {
		// Created on first use only, so a layer that never loads anything never starts a thread.
		if (serviceExecutor == null)
			serviceExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					// Named after the layer's id, for example "layer-7". It is a daemon thread, so
					// it does not keep the process from exiting.
					Thread thread = new Thread(r, "layer-" + id);
					thread.setDaemon(true);
					return thread;
				}
			});
		// A layer already recycled still gets an executor, but a shut-down one, so any submit to
		// it throws RejectedExecutionException.
		if (recycled)
			serviceExecutor.shutdown();
		return serviceExecutor;
	}

	/** The shared pool, for work that may run alongside the layer's own. */
	public ExecutorService getPoolExecutor() {
		return TaskExecutors.executor;
	}

	/** Puts the layer on a map view, or takes it off with null. */
	void setMapView(MapView map) {
		// Only the field changes here; GroupLayer overrides this to pass the map view on to its
		// children.
		mapView = map;
	}
}
