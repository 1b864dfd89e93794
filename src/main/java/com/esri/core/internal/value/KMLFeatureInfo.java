/*
 * Immutable pairing of a KML item's feature id with its kind, as listed among a folder's items.
 */
package com.esri.core.internal.value;

/**
 * One item of a KML folder: its feature id, unique in its document, and its kind.
 */
public class KMLFeatureInfo {

	/** The kinds of KML items. */
	public enum Type {
		FOLDER, GROUND_OVERLAY, NETWORK_LINK, POINT, LINE, POLYGON
	}

	private final int id;
	private final Type type;

	public KMLFeatureInfo(int id, Type type) {
		this.id = id;
		this.type = type;
	}

	/** The feature id. */
	public int a() {
		return id;
	}

	/** The kind of item. */
	public Type b() {
		return type;
	}
}
