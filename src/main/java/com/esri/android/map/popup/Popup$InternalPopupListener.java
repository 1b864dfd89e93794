package com.esri.android.map.popup;

/**
 * Package-internal hook that PopupContainer uses to turn paging off while editing.
 */
interface Popup$InternalPopupListener{
		public void onChangedEditMode(boolean editable);
	}
