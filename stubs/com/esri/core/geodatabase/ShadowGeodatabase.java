/*
 * Stand-in for the native local geodatabase store behind Geodatabase (a Robolectric shadow of its
 * natives), answered by GdbStore: a handle per opened file, its tables made from layer JSON, and
 * its sync state, local edits and deltas.
 */
package com.esri.core.geodatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(Geodatabase.class)
public class ShadowGeodatabase {

	@Implementation
	protected long nativeOpen(String path) {
		return GdbStore.open(path);
	}

	@Implementation
	protected void nativeClose(long handle) {
		GdbStore.close(handle);
	}

	@Implementation
	protected void nativeAddService(long handle, String layerJson, String serviceUrl, int wkid) {
		GdbStore.get(handle).addTable(layerJson, serviceUrl, wkid);
	}

	@Implementation
	protected int[] nativeGetTableIndexes(long handle) {
		return GdbStore.get(handle).tableIndexes();
	}

	@Implementation
	protected void nativeSetUserAndRealm(long handle, String user, String realm) {
		GdbStore.get(handle).setUserAndRealm(user, realm);
	}

	@Implementation
	protected String nativeGetSyncParameters(long handle) {
		return GdbStore.get(handle).syncParameters();
	}

	@Implementation
	protected void nativeSetSyncParameters(long handle, String json) {
		GdbStore.get(handle).setSyncParameters(json);
	}

	@Implementation
	protected boolean nativeHasLocalEdits(long handle) {
		return GdbStore.get(handle).hasLocalEdits();
	}

	@Implementation
	protected String nativeCreateClientDelta(long handle) {
		return GdbStore.get(handle).clientDelta();
	}

	@Implementation
	protected void nativeAcknowledgeUpload(long handle) {
		GdbStore.get(handle).acknowledgeUpload();
	}

	@Implementation
	protected String nativeSyncServerDelta(long handle, String deltaJson) {
		return GdbStore.get(handle).applyServerDelta(deltaJson);
	}
}
