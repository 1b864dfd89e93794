package com.esri.android.map.popup;

import android.support.v4.view.ViewPager;

/**
 * The page listener a popup container gives its view; it does nothing until overridden.
 */
public class PopupContainerView$PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
}
