package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments added to the popup's feature, one line each with the file's name. The
 * feature's stored attachments are not listed, so none can be deleted here.
 */
public class ArcGISAttachmentsView extends LinearLayout implements AttachmentView, PopupValid {

	private final Popup popup;
	private final List<Uri> added = new ArrayList<Uri>();

	public ArcGISAttachmentsView(Context context, Popup popup) {
		super(context);
		setOrientation(VERTICAL);
		this.popup = popup;
	}

	@Override
	public void addAttachment(Uri attachmentUri) {
		added.add(attachmentUri);
		TextView name = new TextView(getContext());
		name.setText(attachmentUri.getLastPathSegment());
		addView(name);
		if (popup.getPopupListener() != null)
			popup.getPopupListener().onPopupModified();
	}

	@Override
	public List getAddedAttachments() {
		return new ArrayList<Uri>(added);
	}

	@Override
	public List getDeletedAttachmentIDs() {
		return new ArrayList<Long>();
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
