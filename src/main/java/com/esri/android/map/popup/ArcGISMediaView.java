/*
 * Gives a popup's layout a media view: a vertical linear layout that the constructor leaves with
 * no children.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The popup's media. A popup definition here holds no media, so the view stays empty.
 */
public class ArcGISMediaView extends LinearLayout {

	public ArcGISMediaView(Context context, Popup popup) {
		super(context);
		setOrientation(VERTICAL);
	}
}
