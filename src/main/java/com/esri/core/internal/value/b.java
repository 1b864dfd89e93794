/*
 * Holds a KML folder's id, its visibility and a growing list of its items. The list that b() hands
 * out is the field itself, so items added through it are seen by every holder of the folder.
 */
package com.esri.core.internal.value;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML folder (a Document or a Folder): its feature id, its visibility and its items in document
 * order.
 */
public class b {

	private final int id;
	/**
	 * The field is volatile so that a change made through a(boolean) on one thread is seen by h()
	 * on another.
	 */
	private volatile boolean visible;
	private final List<KMLFeatureInfo> children = new ArrayList<KMLFeatureInfo>();

	public b(int id, boolean visible) {
		this.id = id;
		this.visible = visible;
	}

	/** Sets whether the folder is shown. */
	public void a(boolean visible) {
		this.visible = visible;
	}

	/** The items of the folder, a subfolder as a FOLDER item with its id. */
	public List<KMLFeatureInfo> b() {
		return children;
	}

	/** The feature id. */
	public int c() {
		return id;
	}

	/** Whether the folder is shown. */
	public boolean h() {
		return visible;
	}
}
