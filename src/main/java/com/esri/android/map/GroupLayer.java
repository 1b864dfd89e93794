package com.esri.android.map;

/**
 * A layer that holds other layers.
 */
public class GroupLayer extends Layer {

	public GroupLayer() {
	}

	/**
	 * The native callback through which the engine asks this layer for a new graphics layer.
	 * Without a native engine there is none, so this is 0.
	 */
	public long getAddGraphicsLayerRequestCallbackHandle() {
		return 0;
	}
}
