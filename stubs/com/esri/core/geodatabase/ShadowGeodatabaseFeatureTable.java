/*
 * Stand-in for the native local geodatabase store behind GeodatabaseFeatureTable (a Robolectric
 * shadow of its natives), answered by GdbStore: the handle is the geodatabase's, the int the
 * table's layer id. Attachment files are read whole into the store.
 */
package com.esri.core.geodatabase;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(GeodatabaseFeatureTable.class)
public class ShadowGeodatabaseFeatureTable {

	/**
	 * A null path gives null data rather than an error. An unreadable file throws
	 * UncheckedIOException, not a checked exception.
	 */
	static byte[] read(String path) {
		try {
			return path == null ? null : Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Implementation
	protected long nativeAddAttachment(long handle, int index, long oid, String filePath, String contentType,
			String mediaName) {
		return GdbStore.get(handle).addAttachment(index, oid, read(filePath), contentType, mediaName);
	}

	@Implementation
	protected long[] nativeAddFeature(long handle, int index, String features) {
		return GdbStore.get(handle).addFeatures(index, features);
	}

	@Implementation
	protected boolean nativeAttachmentsEnabled(long handle, int index) {
		return GdbStore.get(handle).attachmentsEnabled(index);
	}

	/**
	 * This stub answers with the same canEdit check as nativeCanUpdate, so it has no separate rule
	 * for deletion.
	 */
	@Implementation
	protected boolean nativeCanDelete(long handle, int index, long oid) {
		return GdbStore.get(handle).canEdit(index, oid);
	}

	@Implementation
	protected boolean nativeCanUpdate(long handle, int index, long oid) {
		return GdbStore.get(handle).canEdit(index, oid);
	}

	@Implementation
	protected long[] nativeCheckIDs(long handle, int index, long[] ids) {
		return GdbStore.get(handle).checkIds(index, ids);
	}

	@Implementation
	protected void nativeDeleteAttachment(long handle, int index, long oid, long attachmentId) {
		GdbStore.get(handle).deleteAttachment(index, oid, attachmentId);
	}

	@Implementation
	protected void nativeDeleteRows(long handle, int index, long[] ids) {
		GdbStore.get(handle).deleteRows(index, ids);
	}

	@Implementation
	protected long nativeGetAddCount(long handle, int index) {
		return GdbStore.get(handle).editCount(index, GdbStore.INSERTED);
	}

	@Implementation
	protected String nativeGetAttributes(long handle, int index, long oid, String[] outFields) {
		return GdbStore.get(handle).attributes(index, oid, outFields);
	}

	/**
	 * This stub ignores includeValues and token, so the updated rows come back the same whatever
	 * is asked; the inserted and deleted rows below behave the same way.
	 */
	@Implementation
	protected String nativeGetChangedRows(long handle, int index, boolean includeValues, long token) {
		return GdbStore.get(handle).editedRows(index, GdbStore.UPDATED);
	}

	@Implementation
	protected long nativeGetDeleteCount(long handle, int index) {
		return GdbStore.get(handle).editCount(index, GdbStore.DELETED);
	}

	@Implementation
	protected String nativeGetDeletedRows(long handle, int index, boolean includeValues, long token) {
		return GdbStore.get(handle).editedRows(index, GdbStore.DELETED);
	}

	@Implementation
	protected double[] nativeGetExtent(long handle, int index) {
		return GdbStore.get(handle).extent(index);
	}

	@Implementation
	protected byte[] nativeGetGeometry(long handle, int index, long oid) {
		return GdbStore.get(handle).geometry(index, oid);
	}

	@Implementation
	protected String nativeGetGlobalId(long handle, int index) {
		return GdbStore.get(handle).globalIdField(index);
	}

	@Implementation
	protected String nativeGetInsertedRows(long handle, int index, boolean includeValues, long token) {
		return GdbStore.get(handle).editedRows(index, GdbStore.INSERTED);
	}

	@Implementation
	protected long nativeGetRowCount(long handle, int index) {
		return GdbStore.get(handle).rowCount(index);
	}

	@Implementation
	protected String nativeGetRowId(long handle, int index) {
		return GdbStore.get(handle).objectIdField(index);
	}

	@Implementation
	protected String nativeGetSchema(long handle, int index) {
		return GdbStore.get(handle).schema(index);
	}

	@Implementation
	protected int nativeGetSpatialReference(long handle, int index) {
		return GdbStore.get(handle).srid(index);
	}

	@Implementation
	protected long nativeGetUpdateCount(long handle, int index) {
		return GdbStore.get(handle).editCount(index, GdbStore.UPDATED);
	}

	@Implementation
	protected boolean nativeIsTable(long handle, int index) {
		return GdbStore.get(handle).isTable(index);
	}

	@Implementation
	protected String nativeQueryAttachmentInfos(long handle, int index, long oid) {
		return GdbStore.get(handle).attachmentInfos(index, oid);
	}

	@Implementation
	protected byte[] nativeRetrieveAttachment(long handle, int index, long oid, long attachmentId) {
		return GdbStore.get(handle).attachmentData(index, oid, attachmentId);
	}

	@Implementation
	protected void nativeRevertChanges(long handle, int index) {
		GdbStore.get(handle).revert(index);
	}

	@Implementation
	protected void nativeUpdateAttachment(long handle, int index, long oid, long attachmentId, String filePath,
			String contentType, String mediaName) {
		GdbStore.get(handle).updateAttachment(index, oid, attachmentId, read(filePath), contentType, mediaName);
	}

	@Implementation
	protected void nativeUpdateAttributes(long handle, int index, long oid, String features) {
		GdbStore.get(handle).updateAttributes(index, oid, features);
	}

	@Implementation
	protected void nativeUpdateGeometry(long handle, int index, long oid, byte[] shape) {
		GdbStore.get(handle).updateGeometry(index, oid, shape);
	}
}
