package com.esri.android.map.popup;

/**
 * Interface declaring methods implemented to listeners for serial actions such
 * as pop-up added, removed, or selected

 */
public interface PopupContainer$PopupContainerListener {

	/**
	 * Method that is called when a pop-up of the PopupContainerView is added.
	 * @param popup the Popup instance which has been added
	 */
	public void onPopupAdded(Popup popup);

	/**
	 * Method that is called when a pop-up of the PopupContainerView is removed.
	 * @param popup the Popup instance which has been removed
	 */
	public void onPopupRemoved(Popup popup);

	/**
	 * Method that is called when all pop-ups of the PopupContainerView are
	 * removed.
	 */
	public void onAllPopupsRemoved();

	/**
	 * Method that is called when a new pop-up is selected for the
	 * PopupContainerView.
	 *
	 * @param oldPopupIndex
	 *            Previously selected pop-up
	 * @param newPopupIndex
	 *            Currently selected pop-up
	 */
	public void onCurrentPopupChanged(int oldPopupIndex, int newPopupIndex);
}
