/*
 * Wraps a popup pager in a frame that it fills, so callers page between popups through
 * setCurrentPopup and hear page changes through the listener given at construction.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

/**
 * The view of a popup container: a pager with one page per popup.
 */
public class PopupContainerView extends FrameLayout {

	/**
	 * Package-visible so that code in this package can reach the pager directly, for example to
	 * turn swiping off.
	 */
	final PopupViewPager viewPager;

	public PopupContainerView(Context context, ViewPager.OnPageChangeListener listener) {
		super(context);
		viewPager = new PopupViewPager(context);
		viewPager.addOnPageChangeListener(listener);
		addView(viewPager, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/** Shows the popup at this index. */
	public void setCurrentPopup(int index, boolean animated) {
		viewPager.setCurrentItem(index, animated);
	}

	/**
	 * The page listener a popup container gives its view; it does nothing until overridden.
	 */
	public static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	}
}
