/*
 * Builds an empty skeleton of four full-width frames, stacked vertically in the order title,
 * attributes, media, attachments. The frames are package-visible so they can serve as place
 * holders.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The default popup skeleton: place holders for the title, attributes, media and attachments, one
 * under another.
 */
public class PopupDefaultLayout extends LinearLayout {

	final FrameLayout titlePlaceHolder;
	final FrameLayout attributesPlaceHolder;
	final FrameLayout mediaPlaceHolder;
	final FrameLayout attachmentsPlaceHolder;

	public PopupDefaultLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		titlePlaceHolder = addPlaceHolder(context);
		attributesPlaceHolder = addPlaceHolder(context);
		mediaPlaceHolder = addPlaceHolder(context);
		attachmentsPlaceHolder = addPlaceHolder(context);
	}

	private FrameLayout addPlaceHolder(Context context) {
		FrameLayout placeHolder = new FrameLayout(context);
		// Width fills the parent and height wraps the content, so an empty place holder takes no
		// vertical space.
		addView(placeHolder, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		return placeHolder;
	}
}
