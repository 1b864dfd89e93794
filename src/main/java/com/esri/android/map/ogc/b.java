/*
 * a adds to a copy-on-write list and queues the fetch on the layer's single thread. c hands out a
 * snapshot array, so it can be read while overlays are still being added.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.internal.io.handler.ServiceRequestHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * The ground overlays of a KML layer. The image of each overlay added is fetched on the layer's
 * thread, from its URL or file; the layer is initialized once it has one. Drawing the images over
 * their boxes is the map engine's.
 */
public class b extends Layer {

  private final List<a> overlays = new CopyOnWriteArrayList<a>();

  /** Adds the overlay and fetches its image. */
  public void a(final a overlay) {
    // Added before the fetch is queued, so the overlay is listed even when its image never
    // arrives.
    overlays.add(overlay);
    try {
      getServiceExecutor().submit(new Runnable() {
        @Override
        public void run() {
          try {
            // The scheme test ignores case: "HTTPS:..." is fetched as a URL, and anything else is
            // read as a file path.
            overlay.image = overlay.href.matches("(?i)https?:.*") ? ServiceRequestHandler.fetchBytes(overlay.href, null)
                : Files.readAllBytes(new File(overlay.href).toPath());
            // Runs after each image that loads, so listeners hear INITIALIZED once per overlay,
            // not once per layer.
            initLayer();
          } catch (Exception e) {
            Log.e("KML", "No image for the ground overlay " + overlay.href, e);
            changeStatus(STATUS.LAYER_LOADING_FAILED);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      // the layer is recycled
    }
  }

  /** The overlays added. */
  public a[] c() {
    return overlays.toArray(new a[0]);
  }
}
