/*
 * Holds references to the four views that a popup's content view arranges. The setters store
 * whatever they are given, and PopupContentView skips the views left unset.
 */
package com.esri.android.map.popup;

import android.view.View;

/**
 * The four views that show a popup: its title, attributes, media and attachments. Any may be null.
 */
public class PopupLayout {

	/**
	 * The fields follow the order in which the content view stacks the views when there is no
	 * custom root.
	 */
	private View titleView;
	private View attributesView;
	private View mediaView;
	private View attachmentsView;

	public View getTitleView() {
		return titleView;
	}

	public void setTitleView(View titleView) {
		this.titleView = titleView;
	}

	public View getAttributesView() {
		return attributesView;
	}

	public void setAttributesView(View attributesView) {
		this.attributesView = attributesView;
	}

	public View getMediaView() {
		return mediaView;
	}

	public void setMediaView(View mediaView) {
		this.mediaView = mediaView;
	}

	public View getAttachmentsView() {
		return attachmentsView;
	}

	public void setAttachmentsView(View attachmentsView) {
		this.attachmentsView = attachmentsView;
	}
}
