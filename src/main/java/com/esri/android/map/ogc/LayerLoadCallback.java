package com.esri.android.map.ogc;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.internal.value.c;
import com.esri.core.internal.value.d;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;

/**
 * Receives items as the KML is parsed and attaches a matching layer to the owning KMLLayer for
 * each one.
 */
class LayerLoadCallback implements CallbackListener {

  final KMLLayer owner;

  LayerLoadCallback(KMLLayer kmlLayer) {
    owner = kmlLayer;
  }
  
  @Override
  public void onCallback(Object info) {
    if (info instanceof ArcGISFeatureLayer) {
      /*
       * We need to add a Layer for each type of geometry in the KML. All
       * graphics of the Layer have the same geometry type.
       */
      ArcGISFeatureLayer layer = (ArcGISFeatureLayer) info;
      // The layer starts hidden. The owner shows it after applying folder visibility.
      layer.setVisible(false);
      owner.addLayer(layer);
      // Remember the layer for its geometry type
      if (layer.getGeometryType() == Type.POINT) {
        owner.pointLayer = layer;
      } else if (layer.getGeometryType() == Type.POLYLINE) {
        owner.lineLayer = layer;
      } else if (layer.getGeometryType() == Type.POLYGON) {
        owner.polygonLayer = layer;
      } else {
        // This aborts parsing. initLayer catches it and reports the layer as failed.
        throw new RuntimeException(
            "No Geometry type is defined for the feature layer");
      }
    } else if (info instanceof d) {
      /*
       * Add each NetworkLink layer as a child to this parent layer, so that a
       * tree hierarchy is maintained.
       */
      d link = (d) info;
      String url = link.d();
      // Links without a view format load right away. They are tracked in childLayers so that
      // findFeatureLayer and updateVisibility can reach them.
      if (link.c() == null) {
        KMLLayer layerToBeAdded = new KMLLayer(url, owner
            .getDefaultSpatialReference(), link, true);
        layerToBeAdded.parentLayer = owner;
        owner.addLayer(layerToBeAdded);
        owner.childLayers.add(layerToBeAdded);
      } else {
        /*
         * Links with a view format are queued and added once the layer is
         * fully loaded, because their URL depends on the current view.
         */
        owner.pendingLinks.add(link);
      }

    } else if (info instanceof c) {
      c oitem = (c) info;
      GroundOverlayInfo goi = new GroundOverlayInfo(oitem.e(), oitem.d(), oitem
          .c(), oitem.f());
      goi.setOverlayName(oitem.h());
      goi.setOverlayName(oitem.g());
      if (owner.groundOverlays == null) {
        owner.groundOverlays = new ArrayList();
      }
      b groundOverlay = new b();
      owner.addLayer(groundOverlay);
      owner.groundOverlays.add(groundOverlay);
      // The overlay's own visibility flag is used at first, and folder visibility can later hide
      // it.
      groundOverlay.setVisible(oitem.i());
      groundOverlay.a(goi);
    }

  }

  @Override
  public void onError(Throwable e) {}

}
