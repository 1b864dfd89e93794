package com.esri.android.map.popup;

/**
 * Interface declaring methods implemented to listen for Popup modification
 * and validity changes
 */
public interface Popup$PopupListener {
	/**
	 * Method that is called when any modification of this pop-up occurs. 
	 */
	public void onPopupModified();

	/**
	 * Method that is called when the validity of this pop-up changes.
	 * @param isValid whether this pop-up is valid.
	 */
	public void onPopupValidityChanged(boolean isValid);
}
