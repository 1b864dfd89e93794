/*
 * Assembles one popup's title, attribute, media and attachment views into this vertical layout.
 * refresh places them, either inside a custom root's place holders or as direct children, and then
 * reloads the default title and attribute views when those are the ones in use. setEditMode
 * reaches only the default attribute view. A view can have only one parent, so each view is
 * detached from its old parent before it is added.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The view of one popup: its layout's views put in their places. With a PopupLayoutInfo that
 * has a root view, the root is shown and each view goes into its place holder; otherwise the
 * views are shown one under another.
 */
public class PopupContentView extends LinearLayout {

	private final PopupLayout layout;

	public PopupContentView(Context context, PopupLayout layout) {
		super(context);
		setOrientation(VERTICAL);
		this.layout = layout;
	}

	/** In edit mode the default attribute view shows its editable fields as text boxes. */
	public void setEditMode(boolean editMode) {
		if (layout.getAttributesView() instanceof ArcGISAttributeView)
			((ArcGISAttributeView) layout.getAttributesView()).setEditMode(editMode);
	}

	/** Puts the layout's views in their places, then fills the default title and attribute views anew. */
	public void refresh() {
		View root = layout instanceof PopupLayoutInfo ? ((PopupLayoutInfo) layout).getLayout() : null;
		if (root != null) {
			PopupLayoutInfo info = (PopupLayoutInfo) layout;
			// The root goes in first, and a null place holder leaves its view out.
			place(root, this);
			place(layout.getTitleView(), info.getTitleViewPlaceHolder());
			place(layout.getAttributesView(), info.getAttributesViewPlaceHolder());
			place(layout.getMediaView(), info.getMediaViewPlaceHolder());
			place(layout.getAttachmentsView(), info.getAttachmentsViewPlaceHolder());
		} else {
			// Clearing first keeps repeated refreshes from stacking the views twice; null views
			// are skipped.
			removeAllViews();
			for (View view : new View[] { layout.getTitleView(), layout.getAttributesView(), layout.getMediaView(),
					layout.getAttachmentsView() }) {
				if (view != null) {
					detach(view);
					addView(view);
				}
			}
		}
		if (layout.getTitleView() instanceof ArcGISTitleView)
			((ArcGISTitleView) layout.getTitleView()).refresh();
		if (layout.getAttributesView() instanceof ArcGISAttributeView)
			((ArcGISAttributeView) layout.getAttributesView()).refresh();
	}

	/** Makes the view the only child of the group, unless it is there already or either is null. */
	private static void place(View view, ViewGroup group) {
		// A view already in its group is left alone, so it is not cleared and re-added on each
		// refresh.
		if (view == null || group == null || view.getParent() == group)
			return;
		detach(view);
		group.removeAllViews();
		group.addView(view);
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup)
			((ViewGroup) view.getParent()).removeView(view);
	}
}
