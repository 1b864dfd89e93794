/*
 * The constructor starts the stored-attachment fetch on the shared pool and returns at once.
 * Results come back through a main-looper handler, since views may only be changed on the main
 * thread. Deletions and additions are only recorded in the two lists. The caller reads them
 * through the getters, which hand out copies, and the popup's listener hears of each change.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.ags.AttachmentQueryInput;
import com.esri.core.internal.tasks.ags.AttachmentQueryTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.AttachmentInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * The feature's attachments: when the popup's layer has attachments, those stored with the
 * feature (fetched off the main thread), each with a button that deletes it; then the attachments
 * added to the popup, one line each with the file's name.
 */
public class ArcGISAttachmentsView extends LinearLayout implements AttachmentView, PopupValid {

	private final Popup popup;
	private final List<Uri> added = new ArrayList<Uri>();
	private final List<Long> deleted = new ArrayList<Long>();

	public ArcGISAttachmentsView(Context context, Popup popup) {
		super(context);
		setOrientation(VERTICAL);
		this.popup = popup;
		listStoredAttachments();
	}

	private void listStoredAttachments() {
		// Nothing is fetched unless the popup has an ArcGISPopupInfo with a known layer that has
		// attachments, and the feature's object id attribute is a number.
		if (!(popup.popupInfo instanceof ArcGISPopupInfo) || popup.feature == null)
			return;
		final ArcGISPopupInfo info = (ArcGISPopupInfo) popup.popupInfo;
		if (info.layerServiceInfo == null || !info.layerServiceInfo.isHasAttachments()
				|| !(popup.feature.getAttributeValue(info.layerServiceInfo.getObjectIdField()) instanceof Number))
			return;
		// Example: an Integer 42 in the object id field becomes 42L for the query.
		final long objectId = ((Number) popup.feature.getAttributeValue(info.layerServiceInfo.getObjectIdField()))
				.longValue();
		final Handler main = new Handler(Looper.getMainLooper());
		TaskExecutors.executor.submit(new Runnable() {
			public void run() {
				final List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
				try {
					InputStream stream = new AttachmentQueryTask(new AttachmentQueryInput(objectId), info.layerUrl,
							popup.credentials).execute();
					try {
						// Jackson's path gives an empty node when the key is absent, so a reply
						// without attachmentInfos lists nothing.
						for (JsonNode json : JsonUtil.readNode(JsonUtil.createParser(stream)).path("attachmentInfos"))
							infos.add(AttachmentInfo.fromJson(json.traverse()));
					} finally {
						// Closed in finally, so the stream is released even when parsing fails.
						stream.close();
					}
				} catch (Exception e) {
					return; // the stored attachments are not listed
				}
				main.post(new Runnable() {
					public void run() {
						// Inserting at 0, 1, 2 puts the stored rows above any lines addAttachment
						// appended meanwhile. With one file already added, stored A and B land at
						// rows 0 and 1, and the file moves to row 2.
						for (int i = 0; i < infos.size(); i++)
							addStoredAttachment(infos.get(i), i);
					}
				});
			}
		});
	}

	/** A row with the attachment's name and a button that deletes it, at this index. */
	private void addStoredAttachment(final AttachmentInfo info, int index) {
		final LinearLayout row = new LinearLayout(getContext());
		TextView name = new TextView(getContext());
		name.setText(info.getName());
		row.addView(name);
		Button delete = new Button(getContext());
		delete.setText("Delete");
		delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only the id is recorded, and the row is removed at once, so the same attachment
				// cannot be marked twice.
				deleted.add(info.getId());
				removeView(row);
				if (popup.getPopupListener() != null)
					popup.getPopupListener().onPopupModified();
			}
		});
		row.addView(delete);
		addView(row, index);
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
		return new ArrayList<Long>(deleted);
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
