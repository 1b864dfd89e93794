/*
 * Stand-in for the native local geodatabase store behind GeodatabaseFeatureServiceTable (a
 * Robolectric shadow of its natives), answered by GdbStore: the service's responses, saved to
 * files, are imported into the table's cache as rows and attachments that are no edits; the
 * pending edits are listed for upload and acknowledged with the service's ids.
 */
package com.esri.core.geodatabase;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(GeodatabaseFeatureServiceTable.class)
public class ShadowGeodatabaseFeatureServiceTable extends ShadowGeodatabaseFeatureTable {

	@Implementation
	protected void nativeDeleteAllRows(long handle, int index, boolean cacheOnly) {
		GdbStore.get(handle).deleteAllRows(index, cacheOnly);
	}

	@Implementation
	protected String nativeGetInsertedAttachmentJSONMap(long handle, int index) {
		return GdbStore.get(handle).editedAttachments(index, GdbStore.INSERTED);
	}

	@Implementation
	protected String nativeGetDeletedAttachmentJSONMap(long handle, int index) {
		return GdbStore.get(handle).editedAttachments(index, GdbStore.DELETED);
	}

	@Implementation
	protected String nativeGetUpdatedAttachmentJSONMap(long handle, int index) {
		return GdbStore.get(handle).editedAttachments(index, GdbStore.UPDATED);
	}

	@Implementation
	protected boolean nativeFeatureHasNoAttachments(long handle, int index, long oid) {
		return GdbStore.get(handle).hasNoAttachments(index, oid);
	}

	@Implementation
	protected void nativeAcknowledgeServiceFeatureEdits(long handle, int index, long token, long[] uploadedIds,
			long[] serviceIds, long[] remainingIds) {
		GdbStore.get(handle).acknowledgeFeatureEdits(index, token, uploadedIds, serviceIds, remainingIds);
	}

	@Implementation
	protected void nativeAcknowledgeServiceAttachmentEdits(long handle, int index, long token, long[] uploadedIds,
			long[] serviceIds, long[] remainingIds) {
		GdbStore.get(handle).acknowledgeAttachmentEdits(index, token, uploadedIds, serviceIds, remainingIds);
	}

	@Implementation
	protected long nativeStartUploadFeatures(long handle, int index) {
		return GdbStore.get(handle).startUpload(index);
	}

	/**
	 * Same call as nativeStartUploadFeatures: this stub keeps no separate upload token for
	 * attachments.
	 */
	@Implementation
	protected long nativeStartUploadAttachments(long handle, int index) {
		return GdbStore.get(handle).startUpload(index);
	}

	/**
	 * This stub ignores isLayer and fromService. The file is read whole as UTF-8 text and handed
	 * on with only clearCache.
	 */
	@Implementation
	protected void nativeImportFeaturesByFilePath(long handle, int index, String filePath, boolean isLayer,
			boolean clearCache, boolean fromService) {
		GdbStore.get(handle).importFeatures(index, new String(read(filePath), StandardCharsets.UTF_8), clearCache);
	}

	@Implementation
	protected void nativeImportAttachmentByFilePath(long handle, int index, long oid, long attachmentId,
			String filePath) {
		GdbStore.get(handle).importAttachment(index, oid, attachmentId, read(filePath));
	}

	@Implementation
	protected void nativeImportAttachmentInfosByFilePath(long handle, int index, long oid, String filePath) {
		GdbStore.get(handle).importAttachmentInfos(index, oid, new String(read(filePath), StandardCharsets.UTF_8));
	}
}
