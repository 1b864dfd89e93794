package com.esri.android.map.popup;

import android.net.Uri;

import java.util.List;

/**
 * An interface declaring methods to be implemented to allow users to maintain
 * attachments
 */
public interface AttachmentView {
	/**
	 * Adds the attachment given by the Uri to the attachment view
	 *
	 * @param attachmentUri
	 *            The attachment uri
	 */
	public void addAttachment(Uri attachmentUri);

	/**
	 * Returns a list of added attachments' <code>Uri</code>s
	 *
	 * @return getAddedAttachments The list of added attachments' <code>Uri</code>s
	 */
	public List getAddedAttachments();

	/**
	 * Returns a list of the IDs of the attachments, which are deleted by the
	 * user
	 *
	 * @return getDeletedAttachmentIDs The list of the IDs of the attachments, which are deleted
	 */
	public List getDeletedAttachmentIDs();
}
