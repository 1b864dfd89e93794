/*
 * Shows a popup's title as size-18 text, which refresh rebuilds from the popup's current
 * definition and feature each time it is called.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.TextView;

import com.esri.android.map.MapView;

/**
 * The popup's title: its definition's title with each {FIELD} placeholder filled with the
 * feature's formatted value; empty without a title.
 */
public class ArcGISTitleView extends TextView {

	private final Popup popup;

	public ArcGISTitleView(Context context, Popup popup, MapView mapView) {
		super(context);
		this.popup = popup;
		setTextSize(18);
	}

	void refresh() {
		String title = popup.popupInfo == null ? null : popup.popupInfo.getTitle();
		// A null title still goes through the formatter, and a null result is shown as empty text.
		title = new ArcGISValueFormat(popup).replacePlaceholders(ArcGISAttributeView.featureType(popup), title);
		setText(title == null ? "" : title);
	}
}
