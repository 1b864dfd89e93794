package com.esri.android.map.event;

/**
 * Handed with a web map to the map view, which passes it on to the builder of the web map's
 * layers.
 */
public interface OnWebMapLoadListener {
}
