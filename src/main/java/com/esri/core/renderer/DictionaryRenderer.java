/*
 * Exposes label scale range, label visibility and symbol scale factor as calls into native code
 * through a handle, which only the private constructor sets. While the handle is not positive,
 * getters return fallbacks and setters do nothing. getSymbol ignores the feature and returns a new
 * MultiLayerSymbol on each call.
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MultiLayerSymbol;
import com.esri.core.symbol.Symbol;

/**
 * Renderer backed by a native handle. Label and scale settings only take
 * effect while the handle is valid.
 */
public class DictionaryRenderer implements Renderer {

	public static final String TYPE = "dictionary";
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized instance has handle 0 and falls back to the defaults below.
	 */
	private transient long handle = 0;


	@SuppressWarnings("unused")
	private DictionaryRenderer(Long handle) {
		// The Long is unboxed, so a null argument throws NullPointerException.
		this.handle = handle;
	}

	private native double nativeGetLabelMaxScale(long nativeHandle);

	private native double nativeGetLabelMinScale(long nativeHandle);

	private native boolean nativeGetLabelsVisible(long nativeHandle);

	private native double nativeGetSymbolScaleFactor(long nativeHandle);

	private native void nativeSetLabelMaxScale(long nativeHandle, double maxScale);

	private native void nativeSetLabelMinScale(long nativeHandle, double minScale);

	private native void nativeSetLabelsVisible(long nativeHandle, boolean labelsVisible);

	public double getMaxLabelScale() {
		// NaN signals that no native value is available.
		return handle > 0 ? nativeGetLabelMaxScale(handle) : Double.NaN;
	}

	public double getMinLabelScale() {
		return handle > 0 ? nativeGetLabelMinScale(handle) : Double.NaN;
	}

	/**
	 * @deprecated Use {@link #getSymbol(Feature)} instead.
	 */
	@Deprecated
	public Symbol getSymbol(Graphic graphic) {
		return getSymbol((Feature)graphic);
	}

	/**
	 * Returns a new {@link MultiLayerSymbol}.
	 */
	@Override
	public Symbol getSymbol(Feature feature) {

		return new MultiLayerSymbol();
	}
	
	public double getSymbolScaleFactor() {
		return handle > 0 ? nativeGetSymbolScaleFactor(handle) : Double.NaN;
	}

	public boolean isLabelsVisible() {
		// Without a handle, labels are reported as visible.
		return handle > 0 ? nativeGetLabelsVisible(handle) : true;
	}

	public void setLabelsVisible(boolean labelsVisible) {
		// Without a handle the setting is dropped, not stored for later.
		if (handle > 0)
			nativeSetLabelsVisible(handle, labelsVisible);
	}

	public void setMaxLabelScale(double val) {
		if (handle > 0)
			nativeSetLabelMaxScale(handle, val);
	}

	public void setMinLabelScale(double val) {
		if (handle > 0)
			nativeSetLabelMinScale(handle, val);
	}

	/**
	 * This renderer is not serialized to JSON.
	 */
	@Override
	public String toJson() {
		return null;
	}

}
