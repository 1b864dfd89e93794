/*
 * Keeps one layer's id, its sync direction and the server generation it last synced to. Only the
 * generation can change, through setServerGen.
 */
package com.esri.core.tasks.geodatabase;

/**
 * The sync state of one layer when each layer syncs on its own (SyncModel.LAYER): the server
 * generation it last synced to and the direction it syncs in.
 */
public class LayerSyncInfo {

	private final int layerId;
	/**
	 * The only mutable field; SyncGeodatabaseParameters writes it into the syncLayers request.
	 */
	private long serverGen;
	private final SyncDirection syncDirection;

	public LayerSyncInfo(int layerId, long serverGen, SyncDirection syncDirection) {
		this.layerId = layerId;
		this.serverGen = serverGen;
		this.syncDirection = syncDirection;
	}

	public int getLayerId() {
		return layerId;
	}

	public long getServerGen() {
		return serverGen;
	}

	public void setServerGen(long serverGen) {
		this.serverGen = serverGen;
	}

	public SyncDirection getSyncDirection() {
		return syncDirection;
	}
}
