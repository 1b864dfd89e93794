/*
 * Lets a popup pager's swiping be switched off. While paging is disabled, both touch handlers
 * return false before the pager sees the event, so drags cannot change pages, though
 * setCurrentItem still can.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The pager of a popup container: swiping between popups can be turned off, as it is while a
 * popup is edited.
 */
public class PopupViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public PopupViewPager(Context context) {
		super(context);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
