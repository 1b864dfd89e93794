/*
 * A plain holder: the three final fields are set once, and only image changes later. image is
 * volatile, so an image stored by the fetching thread is seen on other threads.
 */
package com.esri.android.map.ogc;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A ground overlay: the address of its image, the box the image covers and the box's spatial
 * reference; and the image once its layer has fetched it.
 */
public class a {

  final String href;
  final Envelope envelope;
  final SpatialReference spatialReference;
  volatile byte[] image;

  public a(String href, Envelope envelope, SpatialReference spatialReference) {
    this.href = href;
    this.envelope = envelope;
    this.spatialReference = spatialReference;
  }
}
