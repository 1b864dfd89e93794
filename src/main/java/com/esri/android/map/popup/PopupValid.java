package com.esri.android.map.popup;

/**
 * A popup view whose content can be checked, as a popup's views are before it is saved.
 */
public interface PopupValid {
	/** True when the view's content may be saved. */
	public boolean isValid();
}
