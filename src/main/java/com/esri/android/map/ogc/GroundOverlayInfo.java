/*
 * Carries an integer overlay id, fixed at construction, and a settable name, passing the href,
 * envelope and spatial reference it is built with to its superclass.
 */
package com.esri.android.map.ogc;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

class GroundOverlayInfo extends a {
  int overlayId;
  /**
   * Stays null until setOverlayName is called.
   */
  String overlayName;

  public GroundOverlayInfo(String href, Envelope envelope,
      SpatialReference spatialReference, int overlayId) {
    super(href, envelope, spatialReference);
    this.overlayId = overlayId;
  }

  public void setOverlayName(String overlayName) {
    this.overlayName = overlayName;
  }

  int getOverlayId() {
    return overlayId;
  }

  public String getOverlayName() {
    return overlayName;
  }

}
