/*
 * Adds a root view and one place holder group for each view slot. PopupContentView uses these only
 * when the root is set: it adds the root to itself and makes each view the only child of its place
 * holder.
 */
package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

/**
 * A popup layout with a root view of its own, in which each of the four views has a place holder
 * that it is put into.
 */
public class PopupLayoutInfo extends PopupLayout {

	/**
	 * When this is null the place holders are ignored and the views are stacked instead.
	 */
	private View layout;
	/**
	 * Placing a view removes any other children from its place holder first, and a null place
	 * holder leaves that view out.
	 */
	private ViewGroup titleViewPlaceHolder;
	private ViewGroup attributesViewPlaceHolder;
	private ViewGroup mediaViewPlaceHolder;
	private ViewGroup attachmentsViewPlaceHolder;

	public View getLayout() {
		return layout;
	}

	public void setLayout(View layout) {
		this.layout = layout;
	}

	public ViewGroup getTitleViewPlaceHolder() {
		return titleViewPlaceHolder;
	}

	public void setTitleViewPlaceHolder(ViewGroup placeHolder) {
		titleViewPlaceHolder = placeHolder;
	}

	public ViewGroup getAttributesViewPlaceHolder() {
		return attributesViewPlaceHolder;
	}

	public void setAttributesViewPlaceHolder(ViewGroup placeHolder) {
		attributesViewPlaceHolder = placeHolder;
	}

	public ViewGroup getMediaViewPlaceHolder() {
		return mediaViewPlaceHolder;
	}

	public void setMediaViewPlaceHolder(ViewGroup placeHolder) {
		mediaViewPlaceHolder = placeHolder;
	}

	public ViewGroup getAttachmentsViewPlaceHolder() {
		return attachmentsViewPlaceHolder;
	}

	public void setAttachmentsViewPlaceHolder(ViewGroup placeHolder) {
		attachmentsViewPlaceHolder = placeHolder;
	}
}
