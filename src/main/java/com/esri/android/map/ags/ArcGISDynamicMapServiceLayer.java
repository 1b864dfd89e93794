/*
 * Draws an ArcGIS map service as a dynamic layer by requesting a server-rendered image for each
 * extent. A constructor schedules initLayer on a background executor. initLayer fetches or reuses
 * the service description, builds a tree of ArcGISLayerInfo objects, and records capabilities,
 * extents, time info and dynamic-layer support. On each image request, exportMapImage turns the
 * visible leaf layers, layer definitions, drawing and time options into ExportMapParameters and
 * runs an ExportMapTask. Popup and per-layer service info are fetched on TaskExecutors.executor
 * and cached in layerServiceInfos, keyed by layer id.
 */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.legend.tasks.LegendTask;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.internal.tasks.ags.ExportMapParameters;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.Field;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.TimeOptions;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements
		TimeAwareLayer {
	/**
	 * Stays null until initLayer reads the service description.
	 */
	private MapServiceCapabilities capabilities = null;
	/**
	 * Only the top-level layers, those with no parent; allLayers holds every layer flat, in
	 * service order.
	 */
	private ArcGISLayerInfo[] layers = null;
	private ArcGISLayerInfo[] allLayers = null;
	/**
	 * Maps an Integer layer id to a definition expression; lookups autobox int ids, so keys must
	 * be Integer.
	 */
	Map layerDefinitions = null;
	private Map timeOptions = new HashMap();
	private TimeInfo timeInfo;
	private TimeExtent timeInterval;
	private boolean dynamicLayersSupported = false;
	private List dynamicLayerInfos = new ArrayList();
	private final Map drawingOptions = new HashMap();
	/**
	 * Cache of per-layer service info, keyed by Integer layer id and filled by the async fetch
	 * methods.
	 */
	Map layerServiceInfos = new HashMap();
	/**
	 * Visible layer ids from the constructor, sorted so createLayerInfo can binary-search them.
	 */
	int[] layerIds;
	int[] excludedLayerIds;
    private boolean legendLoaded;

	/**
	 * With no visible ids, the layer follows the service default; otherwise only listed ids are
	 * visible. For example, visibleIds {2,5} makes layer 5 visible and layer 3 hidden, whatever
	 * their defaults. Both id arrays must be sorted for binarySearch to work.
	 */
	static ArcGISLayerInfo createLayerInfo(LayerServiceInfo layerServiceInfo,
			ArcGISLayerInfo parentLayerInfo, int[] visibleIds, int[] excludedIds) {
		ArcGISLayerInfo layerInfo = new ArcGISLayerInfo(
				layerServiceInfo.getName(), layerServiceInfo.getId());
		layerInfo.setMinScale(layerServiceInfo.getMinScale());
		layerInfo.setMaxScale(layerServiceInfo.getMaxScale());
		layerInfo.visible = (visibleIds==null || visibleIds.length<=0? layerServiceInfo.isDefaultVisibility():Arrays.binarySearch(visibleIds, layerInfo.id)>=0);
		layerInfo.included = (excludedIds == null || excludedIds.length <= 0 || Arrays.binarySearch(excludedIds, layerInfo.id)<0);
		if (parentLayerInfo != null)
			parentLayerInfo.addSubLayer(layerInfo);
		layerInfo.layerServiceInfo = layerServiceInfo;
		return layerInfo;
	}

	/**
	 * Scans allLayers linearly, so allLayers must already be set. An id that matches no layer
	 * counts as visible.
	 */
	private boolean isLayerVisible(int layer)
	{
	  for ( ArcGISLayerInfo layerInfo: this.allLayers)
	  {
	    if ( layerInfo.getId()==layer)
	    {
	      return layerInfo.isVisible();
	    }
	  }
	  return true;
	}

	/**
	 * A layer counts as shown only if it and every ancestor up the parent chain have visible set;
	 * a visible child under a hidden group gives false.
	 */
	private boolean isLayerInfoVisible(ArcGISLayerInfo layerInfo)
	{
	    return layerInfo.getParentLayer()==null ? layerInfo.visible:layerInfo.visible & isLayerInfoVisible(layerInfo.getParentLayer());
	}

	/**
	 * Returns true only when LegendTask.execute reports success; any exception yields false, so
	 * the caller can ask again later.
	 */
	static boolean requestLegend(MapServiceInfo serviceInfo,
              ArcGISLayerInfo[] layers, UserCredentials cred)
      {
          boolean bLegendLoaded = false;
          try
          {
              LegendTask legendTask = new LegendTask(layers, serviceInfo.getUrl(), cred);
              bLegendLoaded = legendTask.execute();
          } catch (Exception e)
          {
          }
          return bLegendLoaded;
      }

	/**
	 * Two passes: first every layer is created and indexed by id, then children are linked to
	 * parents. Linking in a second pass lets a child listed before its parent still find it. Roots
	 * (parentLayerId < 0) go into infos. A child whose parent id is not in the list stays unlinked
	 * and is not added to infos.
	 */
	static ArcGISLayerInfo[] createLayerInfos(LayerServiceInfo[] layerInfos,
			ArrayList infos,  int[] visibleIds, int[] hiddenIds) {
		List layerInfoList = new ArrayList();
		Map idLayerMap = new LinkedHashMap();
		Map parentIdMap = new LinkedHashMap();

		for (LayerServiceInfo layerInfo : layerInfos) {
			// The parent is passed as null here because parents are linked directly through the
			// fields in the second pass.
			ArcGISLayerInfo layer = createLayerInfo(layerInfo, null, visibleIds, hiddenIds);
			idLayerMap.put(layerInfo.getId(), layer);
			layerInfoList.add(layer);
			if (layerInfo.getParentLayerId() >= 0)
				parentIdMap.put(layer, layerInfo.getParentLayerId());
			else {
				infos.add(layer);
			}
		}

		Iterator entryIter = parentIdMap.entrySet().iterator();
		while (entryIter.hasNext()) {
			Map.Entry entry = (Map.Entry) entryIter.next();
			if (entry.getKey() == null) {
				continue;
			}
			ArcGISLayerInfo parent = (ArcGISLayerInfo) idLayerMap.get(entry
					.getValue());
			if (parent != null) {
				ArcGISLayerInfo sub = (ArcGISLayerInfo) entry.getKey();
				parent.subLayers.add(sub);
				sub.parentLayer = parent;
			}
		}
		return (ArcGISLayerInfo[]) layerInfoList
				.toArray(new ArcGISLayerInfo[0]);
	}

	/**
	 * Keeps only the dynamic layer infos whose ids are visible, and writes the drawing info,
	 * definition expression and time options for that id onto each one. The same objects are
	 * modified in place, so a value set on an earlier call stays on the info if its map entry is
	 * later removed.
	 */
	private List buildDynamicLayerInfos() {
		List res = new ArrayList();
		Iterator iter = this.dynamicLayerInfos.iterator();
		while (iter.hasNext()) {
			DynamicLayerInfo info = (DynamicLayerInfo) iter.next();
			int layerId = info.getId();
			if(!isLayerVisible(layerId)){
			 continue;
			}
			if (this.drawingOptions != null) {
				DrawingInfo drawInfo = (DrawingInfo) this.drawingOptions
						.get(layerId);
				if (drawInfo != null) {
					info.setDrawingInfo(drawInfo);
				}
			}
			if (this.layerDefinitions != null) {
				String definitionExpression = (String) this.layerDefinitions.get(layerId);
				// An empty expression is treated like no entry.
				if ((definitionExpression != null) && (definitionExpression.length() > 0)) {
					info.setDefinitionExpression(definitionExpression);
				}
			}
			if (this.timeOptions != null) {
				TimeOptions timeOpt = (TimeOptions) this.timeOptions.get(layerId);
				if (timeOpt != null) {
					info.setLayerTimeOptions(timeOpt);
				}
			}
			res.add(info);
		}

		return res;
	}

	/**
	 * A null list empties layers but leaves allLayers as it was.
	 */
	void updateLayers(LayerServiceInfo[] layerInfos) {
		if (layerInfos != null) {
			ArrayList infos = new ArrayList();
			this.allLayers = createLayerInfos(layerInfos, infos, this.layerIds,
					this.excludedLayerIds);
			this.layers = ((ArcGISLayerInfo[]) infos
					.toArray(new ArcGISLayerInfo[0]));
		} else {
			this.layers = new ArcGISLayerInfo[0];
		}
	}

	/**
	 * Collects the export settings, then lists the visible leaf layer ids. Group layers (those
	 * with sublayers) are skipped because their children are listed instead. For example, group 0
	 * with children 1 and 2, where 2 is hidden, plus a visible top-level layer 3, gives "1,3".
	 */
	byte[] exportMapImage(int width, int height, Envelope env,
			ArcGISLayerInfo[] layers) {
		ExportMapParameters param = new ExportMapParameters(env,
				getSpatialReference(), width, height);
		param.setLayerDefinitions(getLayerDefinitions());
		param.setWrapAroundEnabled(isWrapAroundEnabled());
		param.setCenterMeridian(getCenterMeridan());
		param.setCrossDateline(isCrossDateline());
		// Dynamic layer infos are sent only after initialization has found the service supports
		// them.
		if ((isDynamicLayersSupported())&& (this.dynamicLayerInfos != null)) {
			param.setDynamicLayerInfos(buildDynamicLayerInfos());
		}

		ExportMapTask task = new ExportMapTask(param, getUrl(),
				getCredentials());
		// With no layer infos, no layer list is set at all. If layers exist but none qualify, an
		// empty string is still set.
		if ((layers != null) && (layers.length > 0)) {
			boolean start = false;
			// comma-separated ids of the visible leaf layers
			StringBuilder visibleLayers = new StringBuilder();
			for (ArcGISLayerInfo layer : layers) {
				if (((layer.getLayers() != null) && (layer.getLayers().length >= 1))
						|| (!isLayerInfoVisible(layer))) {
					continue;
				}
				if (start) {
					visibleLayers.append(",");
				} else {
					start = true;
				}
				visibleLayers.append(layer.id);
			}
			param.setLayers(visibleLayers.toString());
		}

		param.setDpi(getDpi());
		param.setSpatialReference(getSpatialReference());

		// Time options and the interval are sent only once the layer is initialized and the
		// service has time info.
		if (isTimeAware()) {
			param.setTimeOptions(this.timeOptions);
			if (this.timeInterval != null)
				param.setTimeExtent(this.timeInterval);
		}
		return task.execute();
	}

	@Override
	protected byte[] getImage(int width, int height, Envelope extent) {
		// Passes the flat list of all layers; hierarchy is still respected through
		// isLayerInfoVisible.
		return exportMapImage(width, height, extent, getAllLayers());
	}

	/**
	 * Delegates with no exclusions and initNow true, so loading starts right away.
	 */
	public ArcGISDynamicMapServiceLayer(String url) {
		this(url, null, null, true);
	}

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers) {
		this(url, visibleLayers, null, true);
	}

	/**
	 * Passes null drawing options to the constructor that always schedules initialization.
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers,
			UserCredentials cred) {
		this(url, visibleLayers, null, cred);
	}

	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers,
			UserCredentials cred, boolean initNow) {
		this(url, visibleLayers, null, cred, initNow);
	}

	/**
	 * Arrays.sort reorders the caller's visibleLayers array in place. Entries of mapOptions are
	 * copied into drawingOptions as per-layer drawing info.
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers,
			Map mapOptions, UserCredentials cred) {
		super(url);
		if (visibleLayers != null)
			Arrays.sort(visibleLayers);
		this.layerIds = visibleLayers;
		if (mapOptions != null) {
			this.drawingOptions.putAll(mapOptions);
		}
		setCredentials(cred);
		// If the executor rejects the task, initLayer never runs from here and the layer stays
		// uninitialized.
		try {
			getServiceExecutor().submit(new Runnable() {
				public void run() {
					ArcGISDynamicMapServiceLayer.this.initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * Excluded ids are sorted for the binary search in createLayerInfo.
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers,
			int[] excludedLayers, UserCredentials cred, boolean initNow) {
		super(url);

		if (visibleLayers != null) {
			Arrays.sort(visibleLayers);
		}
		this.layerIds = visibleLayers;
		this.credentials = cred;
		if (excludedLayers != null) {
			Arrays.sort(excludedLayers);
			this.excludedLayerIds = excludedLayers;
		}
		// With initNow false nothing starts loading, and initLayer must be run before the layer
		// has any service data.
		if (initNow)
			try {
				getPoolExecutor().submit(new Runnable() {
					public void run() {
						ArcGISDynamicMapServiceLayer.this.initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
			}
	}

	/**
	 * Null until initLayer has built the layer list.
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return this.allLayers;
	}

	public MapServiceCapabilities getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Returns the live map, so changes show up in the next exported image.
	 */
	public Map getDrawingOptions() {
		return this.drawingOptions;
	}

	public List getDynamicLayerInfos() {
		return this.dynamicLayerInfos;
	}

	public Map getLayerDefinitions() {
		return this.layerDefinitions;
	}

	/**
	 * The int id is boxed to Integer to match the keys the fetch methods store.
	 */
	public LayerServiceInfo getLayerServiceInfo(int layerID) {
		return this.layerServiceInfos == null ? null
				: (LayerServiceInfo) this.layerServiceInfos.get(Integer
						.valueOf(layerID));
	}

	public ArcGISLayerInfo[] getLayers() {
		return this.layers;
	}

	/**
	 * Null until a service description is set or fetched.
	 */
	public MapServiceInfo getMapServiceInfo() {
		return (this.serviceInfo instanceof MapServiceInfo) ? (MapServiceInfo) this.serviceInfo
				: null;
	}

	/**
	 * Returns an empty list unless initialization found dynamic layer support. Constructor ids
	 * take priority. Otherwise it uses layers whose own visible flag is set, without checking
	 * ancestors.
	 */
	public List createDynamicLayerInfos() {
		List dynamicLayerInfos = new ArrayList();
		if (this.dynamicLayersSupported) {
			if ((this.layerIds != null) && (this.layerIds.length > 0)) {
				for (int layerId : this.layerIds) {
					dynamicLayerInfos.add(new DynamicLayerInfo(layerId));
				}
			} else if ((this.allLayers != null) && (this.allLayers.length > 0)) {
				for (ArcGISLayerInfo layerInfo : this.allLayers) {
					if (layerInfo.isVisible()) {
						dynamicLayerInfos.add(new DynamicLayerInfo(
								layerInfo.getId()));
					}
				}
			}
		}
		return dynamicLayerInfos;
	}

	/** @deprecated */
	public ArcGISPopupInfo createPopupInfo(int layerID) {
		ArcGISPopupInfo popup = getPopupInfo(layerID);
		if (popup == null) {
			popup = new ArcGISPopupInfo(new PopupInfo());
			try {
				popup.fetchLayerInfo(getUrl() + "/" + layerID, this.credentials);
				Map fieldInfos = new LinkedHashMap();
				Field[] fields = popup.layerServiceInfo.getFields();
				for (Field field : fields) {
					PopupFieldInfo fieldInfo = new PopupFieldInfo();
					fieldInfo.setFieldName(field.getName());
					fieldInfo.setLabel(field.getAlias());
					fieldInfos.put(field.getName(), fieldInfo);
				}
				popup.setFieldInfos(fieldInfos);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return popup;
	}

	/**
	 * Runs on TaskExecutors.executor. It uses the configured popup or builds a default one,
	 * filling its layer service info from the cache or the server. On failure the listener gets
	 * onError and then, from finally, onCallback(null). The exception is rethrown, so Future.get
	 * throws ExecutionException.
	 */
	public Future createPopupInfo(final int layerID, final CallbackListener listener) {
		return TaskExecutors.executor.submit(new Callable() {
			public ArcGISPopupInfo computePopupInfo() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
				ArcGISPopupInfo info=ArcGISDynamicMapServiceLayer.super.getPopupInfo(layerID);
				try {
					// Checked before any network work so a cancelled task stops early.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}

					if (info == null){
						info = new ArcGISPopupInfo(new PopupInfo());
						info.layerServiceInfo= (LayerServiceInfo) layerServiceInfos.get(layerID);
						if (info.layerServiceInfo == null) {
							info.layerServiceInfo = new LayerServiceInfoTask(getUrl()+"/"+layerID, credentials).fetchLayerServiceInfo();
							layerServiceInfos.put(layerID, info.layerServiceInfo);
						}
						// The fetch may return null; the popup then has no field infos.
						if(info.layerServiceInfo!=null){
							Map fieldInfos = new LinkedHashMap();
							Field[] fields = info.layerServiceInfo.getFields();
							for (Field field : fields) {
								PopupFieldInfo fieldInfo = new PopupFieldInfo();
								fieldInfo.setFieldName(field.getName());
								fieldInfo.setLabel(field.getAlias());
								fieldInfos.put(field.getName(), fieldInfo);
							}
							info.setFieldInfos(fieldInfos);
						}
					}else{
						if(info.layerServiceInfo == null) {
							// look up the LayerServiceInfo from the layerServiceInfos hash map
							info.layerServiceInfo = (LayerServiceInfo) layerServiceInfos.get(layerID);
							if (info.layerServiceInfo == null) {
								LayerServiceInfoTask task=new LayerServiceInfoTask(getUrl()+"/"+layerID, credentials);
								info.layerServiceInfo = task.fetchLayerServiceInfo();
								layerServiceInfos.put(layerID, info.layerServiceInfo);
							}
						}
					}
				} catch (Exception e) {
					info=null;
					if (listener != null) {
						listener.onError(e);
					}
					throw e;
				} finally {
					if (listener != null) {
						listener.onCallback(info);
					}

				}
				return info;
			}
			public ArcGISPopupInfo call() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException{
				return computePopupInfo();
			}
		});
	}

	/**
	 * Returns the cached info when present; otherwise it fetches from the layer URL and caches the
	 * result. A null result is cached but found as missing next time, so it is fetched again.
	 * Listener and exception handling work as in createPopupInfo.
	 */
	public Future fetchLayerServiceInfo(final int layerID, final CallbackListener listener) {
		return TaskExecutors.executor.submit(new Callable() {
			public LayerServiceInfo fetchLayerServiceInfoTask() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
				LayerServiceInfo layerInfo = null;
				try {
					layerInfo=(LayerServiceInfo) layerServiceInfos.get(layerID);
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}

					if (layerInfo == null) {
						LayerServiceInfoTask fetcher = new LayerServiceInfoTask(getUrl()+"/"+layerID, credentials);
						layerInfo = fetcher.fetchLayerServiceInfo();
						layerServiceInfos.put(layerID, layerInfo);
					} 
				} catch (Exception e) {
					layerInfo=null;
					if (listener != null) {
						listener.onError(e);
					}
					throw e;
				} finally {
					if (listener != null) {
						listener.onCallback(layerInfo);
					}

				}
				return layerInfo;
			}
			public LayerServiceInfo call() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException{
				return fetchLayerServiceInfoTask();
			}
		});
	}

	/**
	 * Unlike createPopupInfo, this returns null when no popup is configured for the layer, and
	 * builds no default.
	 */
	public Future fetchPopupInfo(final int layerID, final CallbackListener listener) {
		return TaskExecutors.executor.submit(new Callable() {
			public ArcGISPopupInfo fetchPopupInfoTask() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
				ArcGISPopupInfo info=ArcGISDynamicMapServiceLayer.super.getPopupInfo(layerID);
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}

					if(info!=null){
						if(info.layerServiceInfo == null) {
							info.layerServiceInfo = (LayerServiceInfo) layerServiceInfos.get(layerID);
							if (info.layerServiceInfo == null) {
								info.layerServiceInfo = new LayerServiceInfoTask(getUrl()+"/"+layerID, credentials).fetchLayerServiceInfo();
								layerServiceInfos.put(layerID, info.layerServiceInfo);
							}
						}
					}
				} catch (Exception e) {
					info=null;
					if (listener != null) {
						listener.onError(e);
					}
					throw e;
				} finally {
					if (listener != null) {
						listener.onCallback(info);
					}
				}
				return info;
			}
			public ArcGISPopupInfo call() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException{
				return fetchPopupInfoTask();
			}
		});
	}

	/** @deprecated */
	@Override
	public ArcGISPopupInfo getPopupInfo(int layerID) {
		ArcGISPopupInfo popup = super.getPopupInfo(layerID);
		if ((popup != null) && (popup.layerServiceInfo == null)) {
			try {
				popup.fetchLayerInfo(popup.layerUrl, this.credentials);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return popup;
	}

	@Override
	public final String getQueryUrl(int layerID) {
		String queryUrl = super.getQueryUrl(layerID);
		if (queryUrl == null) {
			MapServiceInfo mapServiceInfo = getMapServiceInfo();
			if (mapServiceInfo == null) {
				return null;
			}
			LayerServiceInfo[] infos = mapServiceInfo.getMapServiceLayerInfos();
			if (infos == null) {
				return queryUrl;
			}
			for (LayerServiceInfo info : infos) {
				if ((info.getId() == layerID)
						&& ((info.getSubLayerIds() == null) || (((info
								.getSubLayerIds() != null) && (info
								.getSubLayerIds().size() == 0))))) {
					return getUrl() + "/" + layerID;
				}
			}
		}

		return queryUrl;
	}

	@Override
	public TimeExtent getTimeExtent() {
		// Null until initialized and when the service has no time info.
		return isTimeAware() ? this.timeInfo.getTimeExtent() : null;
	}

	@Override
	public TimeInfo getTimeInfo() {
		return this.timeInfo;
	}

	@Override
	public TimeExtent getTimeInterval() {
		return this.timeInterval;
	}

	public Map getTimeOptions() {
		return this.timeOptions;
	}

	@Override
	protected void initLayer() {
		MapServiceInfo mapServiceInfo;
		if (this.nativeHandle == 0L) {
			this.nativeHandle = create();
		}
		if (this.nativeHandle != 0L) {
			try {
				if (this.serviceInfo != null)
					mapServiceInfo = (MapServiceInfo) this.serviceInfo;
				else {
					mapServiceInfo = new MapServiceInfoTask(
							getUrl(), this.credentials).fetchMapServiceInfo();
				}
				if (this.serviceInfo == null) {
					this.serviceInfo = mapServiceInfo;
				}
				if (mapServiceInfo != null) {
					if ((getName() == null) || (getName().length() < 1)) {
						setName(mapServiceInfo.getMapName());
					}
					this.capabilities = mapServiceInfo.getCapabilities();
					setFullExtent(mapServiceInfo.getFullExtent());
					setDefaultSpatialReference(mapServiceInfo
							.getSpatialReference());
					// Must run before createDynamicLayerInfos, which reads allLayers when no
					// constructor ids were given.
					updateLayers(mapServiceInfo.getMapServiceLayerInfos());
					this.dynamicLayersSupported = mapServiceInfo
							.isDynamicLayersSupported();
					// Dynamic layer infos the user already set are kept rather than regenerated.
					if ((this.dynamicLayersSupported)
							&& (this.dynamicLayerInfos.isEmpty())) {
						this.dynamicLayerInfos
								.addAll(createDynamicLayerInfos());
					}
					initializeMinMaxScale(mapServiceInfo.getMinScale(),
							mapServiceInfo.getMaxScale());
					if (getInitialExtent() == null) {
						setInitialExtent(mapServiceInfo.getInitialExtent());
					} else {
						// A preset initial extent is taken as WGS84 and projected into the
						// service's spatial reference.
						Envelope initialExtent = getInitialExtent();
						Geometry g = GeometryEngine.project(initialExtent,
								SpatialReference.create(SpatialReference.WKID_WGS84),
								getDefaultSpatialReference());
						setInitialExtent((Envelope) g);
					}
					this.timeInfo = mapServiceInfo.getTimeInfo();
					super.initLayer();
				} else {
					throw new Exception(
							"layer initialization failed due to invalid URL or credential");
				}
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
				// A security failure maps its code to a status through STATUS.fromInt; any other
				// failure becomes LAYER_LOADING_FAILED.
				if ((e instanceof EsriSecurityException))
					changeStatus(STATUS.fromInt(((EsriSecurityException) e)
							.getCode()));
				else
					changeStatus(STATUS
							.LAYER_LOADING_FAILED);
			}
		} else {
			changeStatus(STATUS
					.INITIALIZATION_FAILED);
			Log.e("ArcGIS", "initialize fail : "
					+ STATUS
							.INITIALIZATION_FAILED);
		}
	}

	/**
	 * False before initialization, whatever the field holds.
	 */
	public boolean isDynamicLayersSupported() {
		if (isInitialized())
			return this.dynamicLayersSupported;
		return false;
	}

	@Override
	public boolean isTimeAware() {
		return (isInitialized()) && (this.timeInfo != null);
	}

	
    /**
     * Requests the legend at most until one request succeeds; a false result leads to another try
     * on the next call. serviceInfo is cast to MapServiceInfo.
     */
    public boolean retrieveLegendInfo()
    {
      // request the legend only once, and only while it is shown
      if (legendLoaded == false && isShowLegend()){
        legendLoaded = requestLegend((MapServiceInfo) serviceInfo, allLayers, getCredentials());
      }
      return legendLoaded;
     
    }

	/**
	 * Merges rather than replaces. For example, existing {1:a} plus {2:b} gives {1:a, 2:b}. A null
	 * or empty map clears all options.
	 */
	public void setDrawingOptions(Map drawingOptions) {
		if ((drawingOptions != null) && (!drawingOptions.isEmpty()))
			this.drawingOptions.putAll(drawingOptions);
		else
			this.drawingOptions.clear();
	}

	/**
	 * A non-empty list is stored by reference, so later edits to the caller's list affect exports;
	 * null or empty clears the current list.
	 */
	public void setDynamicLayerInfos(List dynamicLayerInfos) {
		if (((dynamicLayerInfos == null) || (dynamicLayerInfos.isEmpty()))
				&& (this.dynamicLayerInfos != null))
			this.dynamicLayerInfos.clear();
		else
			this.dynamicLayerInfos = dynamicLayerInfos;
	}

	/**
	 * Replaces the whole map; null means no definitions are sent.
	 */
	public void setLayerDefinitions(Map layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	@Override
	public void setTimeInterval(TimeExtent timeExtent) {
		this.timeInterval = timeExtent;
		// Triggers a redraw so the next export uses the new interval.
		refresh();
	}

	/**
	 * Merges like setDrawingOptions; a null or empty map clears every time option.
	 */
	public void setTimeOptions(Map timeOptions) {
		if ((timeOptions != null) && (!timeOptions.isEmpty()))
			this.timeOptions.putAll(timeOptions);
		else
			this.timeOptions.clear();
	}
}
