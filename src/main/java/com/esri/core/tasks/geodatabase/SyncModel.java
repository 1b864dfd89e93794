/*
 * Maps each sync model to the string a sync service uses for it, and back; "perLayer" gives LAYER,
 * and any other string gives GEODATABASE.
 */
package com.esri.core.tasks.geodatabase;

/**
 * How a geodatabase keeps its server generations: one for the whole geodatabase, or one per
 * layer, which can then sync on its own.
 */
public enum SyncModel {
	GEODATABASE("perReplica"), LAYER("perLayer");

	private final String value;

	SyncModel(String value) {
		this.value = value;
	}

	/** The name the service uses. */
	public String getValue() {
		return value;
	}

	/** The model of a service name; GEODATABASE for an unknown one. */
	public static SyncModel fromString(String value) {
		// Compares on LAYER's side, so a null argument gives GEODATABASE rather than an exception.
		return LAYER.value.equals(value) ? LAYER : GEODATABASE;
	}
}
