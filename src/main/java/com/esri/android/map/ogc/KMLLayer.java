package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.GroupLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.a.b.c;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A layer that can load KML content from files or web addresses.
 * 
 */
public class KMLLayer extends GroupLayer {
  c layerInfo = null;
  AtomicBoolean initialized = new AtomicBoolean(false);

  // Fields for NetworkLink support:
  d linkInfo = null;// Set for layer instances created for NetworkLinks
  List pendingLinks = new ArrayList();// Pending NetworkLink layers to be added
  ArcGISFeatureLayer pointLayer, lineLayer, polygonLayer;// Layers of different geometry types
  /**
   * Hold NetworkLinks's child KMLLayer instances. We need the references to
   * set visibility for these children.
   */
  List childLayers = new ArrayList();
  List groundOverlays = null;
  KMLLayer parentLayer = null;// The layer that holds this NetworkLink layer

  /**
   * For automatic updates of NetworkLink layers. One layer only has one timer.
   */
  Timer refreshTimer;
  String linkViewFormat;// To query remote KML for a NetworkLink
  int linkViewBoundScale;// To query remote KML for a NetworkLink

  /**
   * Full loading states of the layer. Going from 0 to 2.
   * 0: starting state. Nothing has started downloading
   * 1: download complete and KML parsing is complete. Now begin loading NetworkLinks
   * 2: NetworkLinks are loaded. At this state the layer will start timers to refresh
   * itself in response to user interaction or automatically in intervals.
   */
  final AtomicInteger loadState = new AtomicInteger(0);
  /**
   * A layer should only be in a single refreshing cycle at any given time. This
   * means no concurrent refresh should be happening. Refresh can be caused by
   * user interaction or intervals.
   */
  final AtomicBoolean refreshing = new AtomicBoolean(false);
  /**
   * Each KMLLayer instance may start its own auto-refresh timer. If we do not do
   * this check, we will start a lot of duplicated timers.
   */
  boolean timerStarted = false;

  /**
   * Class constructor for creating a KMLLayer.
   * 
   * The KML file can be a web URL or a local file path such as
   * "/sdcard/path/tokml/mykml.kml"
   * 
   * <p>
   * After calling this method, the layer needs to be added to a MapView.
   * 
   * The methods on this class can be called once the onStatusChanged callback
   * on the layer returns a STATUS.INITIALIZED
   * 
   * @param url String representing the KML file reference.
   */
  public KMLLayer(String url) {
    // Defaults to WGS 84 geographic coordinates (EPSG 4326).
    this(url, SpatialReference.create(SpatialReference.WKID_WGS84));
  }

  /**
   * Creates a KML layer with data from the url and using the specified spatial
   * reference
   * 
   * @param url - The location of the KML file. This value can be a Web URL or file path
   *          pointing to a local file on the device.
   * @param sr - The default spatial reference to be used by this layer.
   */
  public KMLLayer(String url, SpatialReference sr) {
    this(url, sr, null, true);
  }

  /**
   * A non-null linkInfo marks this layer as the child of a NetworkLink. With init false nothing is
   * loaded here, so the caller must start loading itself.
   */
  KMLLayer(String url, SpatialReference sr, d linkInfo, boolean init) {
    super(false);
    setUrl(url);
    setDefaultSpatialReference(sr);
    this.linkInfo = linkInfo;
    if (linkInfo != null) {
      setName(linkInfo.g());
    }
    if (init) {
      try {
        // Loading runs on the service executor, so the constructor returns before any KML is
        // fetched. If the executor rejects the task, the layer stays uninitialized and only a
        // stack trace is printed.
        getServiceExecutor().submit(new Runnable() {
          @Override
          public void run() {
            initLayer();
          }
        });
      } catch (RejectedExecutionException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Creates a KML layer with data from the url and using the specified spatial
   * reference, and specify whether initialize during construction.
   * @param url - The same as {@link #KMLLayer(String, SpatialReference)}
   * @param sr - The same as {@link #KMLLayer(String, SpatialReference)}
   * @param init - Whether to initialize this layer during construction.
   */
  public KMLLayer(String url, SpatialReference sr, boolean init) {
    this(url, sr, null, init);
  }

  /**
   * Builds up a new URL from the link information of the parent KML.
   * 
   * @param linkInfo The link object from the parent KML
   * @return New URL to load the link
   */
  private String buildUrl(d linkInfo) {
    // The link's base address is always used. The view query is added only when the link has a
    // non-empty view format.
    String url = linkInfo.d(), query = null;
    if (linkInfo.d() != null && linkInfo.c() != null
        && linkInfo.c().length() > 0) {
      String viewFormat = linkInfo.c();
      int scaleFactor = linkInfo.a();
      
      Polygon queryArea = getExtent();
      Envelope bbox = new Envelope();
      queryArea.queryEnvelope(bbox);

      Envelope wgs84Env = bbox;
      // The bbox and lookat placeholders are filled in degrees, so the view extent is projected to
      // 4326 unless it is already in it.
      if (getSpatialReference().getLatestID() != SpatialReference.WKID_WGS84) {
        wgs84Env = (Envelope) GeometryEngine.project(bbox,
            getSpatialReference(), SpatialReference.create(SpatialReference.WKID_WGS84));
      }
      Point centerPt = wgs84Env.getCenter();
      
      Envelope mercatorEnv = bbox;
      // The range is measured in Web Mercator meters, so a second projection to 3857 is made.
      if (getSpatialReference().getLatestID() != 3857) {
        mercatorEnv = (Envelope) GeometryEngine.project(bbox,
            getSpatialReference(), SpatialReference.create(3857));
      }
      // The larger side is used. For example, a 20000 m by 8000 m view gives a range of 20000,
      // which is also sent as the camera altitude.
      double range = Math.max(mercatorEnv.getWidth(), mercatorEnv.getHeight());
      
      // -1 leaves the box unscaled. Otherwise each side grows by half the added size. For example,
      // a width of 2 degrees with factor 3 inflates by (6 - 2) / 2 = 2 on each side, giving a
      // width of 6.
      if (scaleFactor != -1) {
        wgs84Env.inflate(
          (wgs84Env.getWidth() * scaleFactor - wgs84Env.getWidth()) / 2,
          (wgs84Env.getHeight() * scaleFactor - wgs84Env.getHeight()) / 2);
      }
      
      // Post processing, such as replacing all placeholders
      query = viewFormat
          .replace(
              "[bboxWest]",
              wgs84Env.getXMin() < -180 ? "-180" : Double
                  .toString(wgs84Env.getXMin()))
          .replace(
              "[bboxEast]",
              wgs84Env.getXMax() > 180 ? "180" : Double.toString(wgs84Env
                  .getXMax()))
          .replace(
              "[bboxSouth]",
              wgs84Env.getYMin() < -90 ? "-90" : Double.toString(wgs84Env
                  .getYMin()))
          .replace(
              "[bboxNorth]",
              wgs84Env.getYMax() > 90 ? "90" : Double.toString(wgs84Env
                  .getYMax()))
          .replace("[lookatLon]", Double.toString(centerPt.getX()))
          .replace("[lookatLat]", Double.toString(centerPt.getY()))
          .replace("[lookatRange]", Double.toString(range))
          .replace("[lookatTilt]", "0").replace("[lookatHeading]", "0")
          .replace("[lookatTerrainLon]", Double.toString(centerPt.getX()))
          .replace("[lookatTerrainLat]", Double.toString(centerPt.getY()))
          .replace("[lookatTerrainAlt]", "0")
          .replace("[cameraLon]", Double.toString(centerPt.getX()))
          .replace("[cameraLat]", Double.toString(centerPt.getY()))
          .replace("[cameraAlt]", Double.toString(range))
          .replace("[horizFov]", "60").replace("[vertFov]", "60")
          .replace("[horizPixels]", Integer.toString(getWidth()))
          .replace("[vertPixels]", Integer.toString(getHeight()))
          .replace("[terrainEnabled]", "0");
    }
    String vars = null;
    if (linkInfo.e() != null) {
      vars = linkInfo.e().replace("[clientVersion]", "3.0")
          .replace("[kmlVersion]", "2.3")
          .replace("[clientName]", "ArcGIS_for_Android")
          .replace("[language]", "en-us");
    }

    StringBuilder b = new StringBuilder();
    b.append(url == null ? "" : url);
    if (query != null) {
      b.append("?");
      b.append(query);
    }
    if (vars != null) {
      b.append(query != null || (url != null && url.contains("?")) ? "&" : "?");
      b.append(vars);
    }
    return b.toString();
  }

  /**
   * Updates the visibility of the features inside a folder
   * @param folderInfo - The folder to update
   * @param forceUpdate - Whether the features of this folder are shown
   */
  private void updateVisibility(com.esri.core.internal.value.b folderInfo,
      boolean forceUpdate) {
    // Nothing happens until the layer is initialized and the folder has children. A subfolder is
    // shown only when its parent is shown and its own flag is set, so hiding a folder hides all of
    // its descendants.
    if (isInitialized() && folderInfo != null
        && folderInfo.b() != null) {
      Map pointIDs = layerInfo.b()
          .get(Geometry.Type.POINT);
      Map lineIDs = layerInfo.b()
          .get(
          Geometry.Type.POLYLINE);
      Map polygonIDs = layerInfo.b()
          .get(Geometry.Type.POLYGON);
      for (KMLFeatureInfo info : folderInfo.b()) {

        switch (info.b()) {
        case FOLDER:
          {
            int folder_id = info.a();
            List folderList = layerInfo.a();
            com.esri.core.internal.value.b folder = null;
            if (folderList != null) {
              for (Object o : folderList) {
                com.esri.core.internal.value.b f = (com.esri.core.internal.value.b) o;
                if (f.c() == folder_id) {
                  folder = f;
                  break;
                }
              }
            }
            if (folder != null) {
              updateVisibility(folder, forceUpdate && folder.h());
            }
          }
          break;
        case GROUND_OVERLAY:
          {
            b goLayer = (b) findFeatureLayer(info);
            if (goLayer != null) {
              // Visibility is combined with the current state. A hidden parent hides the overlay,
              // but showing the parent never turns on an overlay that is already hidden.
              goLayer.setVisible(forceUpdate && goLayer.isVisible());
            }
          }
          break;
        case NETWORK_LINK:
          {
            KMLLayer layer = (KMLLayer) findFeatureLayer(info);

            if (layer != null) {
              layer.setVisible(forceUpdate && layer.isVisible());
            }

          }
          break;
        case POINT:
          {
            // -1 in the ID map means no graphic exists for this feature, so there is nothing to
            // toggle.
            int fid = (Integer) pointIDs.get(info.a());
            if (fid != -1) {
              pointLayer.setGraphicVisible(fid, forceUpdate);
            }
          }
          break;
        case LINE:
          {
            int fid = (Integer) lineIDs.get(info.a());
            if (fid != -1) {
              lineLayer.setGraphicVisible(fid, forceUpdate);
            }
          }
          break;
        case POLYGON:
          {
            int fid = (Integer) polygonIDs.get(info.a());
            if (fid != -1) {
              polygonLayer.setGraphicVisible(fid, forceUpdate);
            }
          }
          break;
        default:
          break;
        }
      }
    }

  }

  /**
   * Creates Layer objects for NetworkLinks in the KML.
   */
  private void addNetworkLinkLayers() {
    // This method can run many times: after each load and after every spatial reference change.
    if (pendingLinks == null || pendingLinks.size() <= 0) {
      return;
    }
    try {
      if (getSpatialReference().getLatestID() != getDefaultSpatialReference()
          .getLatestID()) {
        /*
         * The geometries have not been transformed to the output spatial
         * reference yet. updateSpatialReferenceStatus will trigger this
         * function again once that is done.
         */
        return;
      }
      for (d link : (List<d>) pendingLinks) {
        String url = buildUrl(link);
        if (url == null)
          continue;
        // Each pending link gets its own layer, whose URL carries the current view. That layer
        // loads asynchronously.
        KMLLayer childLayer = new KMLLayer(url, getDefaultSpatialReference(),
            link, true);
        addLayer(childLayer);
        childLayer.parentLayer = this;
        childLayers.add(childLayer);
      }
      pendingLinks = new ArrayList();
    } catch (Exception e) {
      Log.e("ArcGIS", "Network link fails to initialize", e);
    }

  }
  
  /**
   * Handles the case when this KML layer is in an auto refresh mode. This
   * method will be called when various settings of this KML layer changes, and
   * thus auto refresh timers need to be updated.
   */
  private void updateRefreshTimer() {
    // Only NetworkLink child layers refresh themselves. A top-level layer never starts a timer.
    if (linkInfo == null) // Only apply to NetworkLinks
      return;
    // A cancelled Timer cannot be reused, so becoming visible again creates a new one below.
    if (!isVisible()) {
      if (refreshTimer != null) {
        // Stop refreshing while this KML layer is hidden
        refreshTimer.cancel();
      }
      return;
    }
    
    // finishLoad calls this again once state 2 is reached.
    if(loadState.get() != 2) // 2 means fully loaded
      return;
    
    /*
     * Now a timer needs to be started
     */
    String refreshMode = linkInfo.i();
    final int refreshInterval = linkInfo.h();
    linkViewFormat = linkInfo.k();
    linkViewBoundScale = linkInfo.l();
    // Reload this layer and its children periodically in "onInterval" mode
    if (refreshMode != null
        && refreshMode.toLowerCase().indexOf("oninterval") != -1
        && refreshInterval > 0) {
      if(refreshTimer != null)
        refreshTimer.cancel();
      // The timer thread is not a daemon and keeps running until it is cancelled here, on hiding,
      // or in recycle.
      refreshTimer = new Timer(false);
      refreshTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          // This runs on the timer thread. The refreshing flag in reload keeps it from overlapping
          // a refresh() or the initial load.
          reload();
        }
      }, refreshInterval * 1000, refreshInterval * 1000);
    }    
  }

  /**
   * Finds the folder, ground overlay layer or NetworkLink layer for the given
   * KMLFeatureInfo.
   * 
   * @param info
   *          - The KMLFeatureInfo to locate the object
   * @return Returns the object of the given KMLFeatureInfo if found, or NULL if
   *         not found.
   */
  Object findFeatureLayer(KMLFeatureInfo info) {
    Object result = null;
    if (info == null)
      return result;
    int id = info.a();
    switch (info.b()) {
    case NETWORK_LINK:
      if (childLayers != null) {
        for (Object o : childLayers) {
          // result is reset to null after each loop, so a failed search returns null and never the
          // last item checked.
          result = o;
          KMLLayer layer = (KMLLayer) o;
          if (layer.linkInfo != null && layer.linkInfo.f() == id) {
            return result;
          }
        }
      }
      result = null;
      break;
    case GROUND_OVERLAY:
      if (groundOverlays != null) {
        for (Object o : groundOverlays) {
          b layer = (b) o;
          result = layer;
          // Only the first layer info of an overlay layer holds its overlay id.
          a layerInfos[] = layer.c();
          if (layerInfos != null
              && layerInfos.length > 0
              && ((GroundOverlayInfo) layerInfos[0])
                  .getOverlayId() == info.a()) {
            return result;
          }
        }
      }
      result = null;
      break;
    case FOLDER:
      List folderList = layerInfo.a();
      if (folderList != null) {
        for (Object o : folderList) {
          com.esri.core.internal.value.b f = (com.esri.core.internal.value.b) o;
          result = f;
          if (f.c() == id) {
            return result;
          }
        }
      }
      result = null;
      break;
    default:
      result = null;// Not supported
      break;
    }

    return result;
  }

  /**
   * Advances the load state. Once the layer is fully loaded, adds the pending
   * NetworkLink layers and starts the refresh timer.
   */
  void finishLoad() {
    boolean triggerLoad = false;
    // Each call advances the state by at most one step. Two calls are needed to reach state 2, one
    // from loadKml and one from initLayer. Once at 2, every call triggers again, e.g. after a
    // reload or a spatial reference change.
    if (loadState.get() == 2 || loadState.compareAndSet(1, 2))
      triggerLoad = true;
    else
      loadState.compareAndSet(0, 1);
    
    if(triggerLoad) {
      addNetworkLinkLayers();
      // The timer is started from here only once. Later changes arrive through setVisible.
      if(!timerStarted) {
        updateRefreshTimer();
        timerStarted = true;
      }
    }
  }

  /**
   * Clears the current layer and call the loadKml function to reload all
   * the features in this KML layer
   */
  void reload() {
    // The compareAndSet claims the flag atomically, so only one reload proceeds at a time, and
    // only after a full load.
    if (loadState.get() != 2 ||
        !refreshing.compareAndSet(false, true))
      return;
    // Parsing repopulates these through LayerLoadCallback, so stale references must not survive.
    pointLayer = lineLayer = polygonLayer = null;
    groundOverlays = null;
    childLayers = new ArrayList();
    pendingLinks = new ArrayList();
    removeAll();

    /*
     * Construct an KML URL for the parent KML to reload itself with updated
     * information about the view.
     */
    if (linkInfo != null && linkInfo.c() != null)
      setUrl(buildUrl(linkInfo));
    try {
      loadKml();// Reload the KML features
    } catch (Exception e) {
      Log.e("ArcGIS", "KML layer fails to refresh" + e);
    }
    // The flag is released even after a failed load, because the exception is caught above.
    refreshing.set(false);
  }

  /**
   * Parsing is synchronous. Sub-layers are added through LayerLoadCallback while it runs.
   */
  void loadKml() throws IOException {
    com.esri.core.internal.a.b.b kmlConn = new com.esri.core.internal.a.b.b(getUrl(), null, getDefaultSpatialReference());
    layerInfo = new com.esri.core.internal.a.b.a(kmlConn, new LayerLoadCallback(this)).a();
    // This is set before visibility is applied, because updateVisibility does nothing until the
    // layer reports itself initialized.
    initialized.set(true);

    if (layerInfo.a() != null && layerInfo.a().size() > 0) {
      if (this.serviceInfo != null) {
        // serviceInfo is read as a list of visible folder ids. Root folders whose id is not listed
        // are hidden.
        List visFolders = (List) this.serviceInfo;
        List rootFolders = layerInfo.a();
        for (com.esri.core.internal.value.b folder : (List<com.esri.core.internal.value.b>) rootFolders) {
          if (visFolders.contains(folder.c())) {
            folder.a(true);
          } else {
            folder.a(false);
          }
        }
      }
    }
    applyRootVisibility();
    // The callback adds geometry layers hidden. They are shown only after per-graphic visibility
    // has been applied.
    if (pointLayer != null)
      pointLayer.setVisible(true);
    if (lineLayer != null)
      lineLayer.setVisible(true);
    if (polygonLayer != null)
      polygonLayer.setVisible(true);

    finishLoad();
  }

  com.esri.core.internal.value.b[] getRootFolders() {
    List items = layerInfo.a();
    com.esri.core.internal.value.b[] rootFolders = new com.esri.core.internal.value.b[items.size()];
    return (com.esri.core.internal.value.b[]) items.toArray(rootFolders);
  }

  void applyRootVisibility() {
    com.esri.core.internal.value.b folders[] = getRootFolders();
    if (folders != null && folders.length > 0) {
      // Only the first root folder drives visibility. The folders nested under it are reached
      // through recursion.
      com.esri.core.internal.value.b folder = folders[0];
      boolean isShow = folder.h(); 
      updateVisibility(folder, isShow);
    }
  }

  @Override
  protected void initLayer() {
    // Holding the flag during the first load keeps reload and refresh from running at the same
    // time.
    refreshing.set(true);
    try {
      removeAll();
      loadKml();
      changeStatus(STATUS.INITIALIZED);
      // The root KML is loaded; finishLoad() moves the state on to 2
      loadState.set(1);
      finishLoad();
    } catch (Exception e) {
      // After a failure the state returns to 0, so reload is refused until a later load succeeds.
      loadState.set(0);
      Log.e("ArcGIS", "KML layer fails to initialize" + e);
      changeStatus(STATUS.KML_LOADING_FAILED);
    }
    refreshing.set(false);
  }

  @Override
  public boolean isInitialized() {
    return initialized.get();
  }

  @Override
  public void recycle() {
    super.recycle();

    // The timer is cancelled so that reload no longer runs after the layer is released.
    if (refreshTimer != null)
      refreshTimer.cancel();
  }
  
  /**
   * Refresh all the layers within this KML layer. This method will reload all
   * features, network link and ground overlay in this KML layer. This method
   * will also fetch data from the KML URL again.
   */
  public void refresh() {
    try {
    // This returns at once. The reload is silently skipped if the layer is not fully loaded or is
    // already refreshing.
    getServiceExecutor().submit(new Runnable() {
      @Override
      public void run() {
        reload();
      }
    });
    } catch(RejectedExecutionException e) {
      // The executor no longer accepts tasks
    }
  }
  
  @Override
  public void setVisible(boolean show) {
    super.setVisible(show);
    updateRefreshTimer();// It will start a timer if we just became visible
  }
  
  @Override
  protected void updateSpatialReferenceStatus(int success) {
    super.updateSpatialReferenceStatus(success);
    // Pending links wait for the spatial reference to match. This gives them another chance once
    // it does.
    if(success > 0) {
      // The new spatial reference is set
      if (getSpatialReference().getLatestID() != getDefaultSpatialReference().getLatestID()) {
        // The geometries are brought into the output spatial reference by loading the KML again
        // in it, after the load under way; that load ends in finishLoad.
        setDefaultSpatialReference(getSpatialReference());
        refresh();
        return;
      }
      finishLoad();
    }
  }
}
