/*
 * The attachment id chooses what is asked for: -1 asks for the list of infos, any other id for the
 * data of that one attachment. Only the first case adds f.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attachments of a feature: their infos, or the data of one of them.
 */
public class AttachmentQueryInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final long objectId;
	private final long attachmentId;

	/** The infos of the feature's attachments. */
	public AttachmentQueryInput(long objectId) {
		// -1 is the marker; generateRequestParams tests attachmentId < 0, so any negative id
		// counts as asking for the infos.
		this(objectId, -1);
	}

	/** The data of one attachment of the feature. */
	public AttachmentQueryInput(long objectId, long attachmentId) {
		this.objectId = objectId;
		this.attachmentId = attachmentId;
	}

	public long getObjectId() {
		return objectId;
	}

	/** -1 when the infos are asked for. */
	public long getAttachmentId() {
		return attachmentId;
	}

	/** f=json for the infos; the data comes as it is. */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (attachmentId < 0)
			params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		// Only the feature id is checked; a negative attachment id is allowed.
		return objectId >= 0;
	}
}
