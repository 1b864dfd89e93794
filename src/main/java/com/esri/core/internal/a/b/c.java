/*
 * Holds the two structures the parser fills during its walk, stored as given rather than copied.
 */
package com.esri.core.internal.a.b;

import com.esri.core.geometry.Geometry;

import java.util.List;
import java.util.Map;

/**
 * What parsing a KML document gives: all its folders, the document's own first, and for each
 * geometry type the graphic id of each feature id (-1 for a feature without a graphic).
 */
public class c {

	private final List<com.esri.core.internal.value.b> folders;
	/**
	 * The inner maps keep the order features were met; feature ids are unique across all three
	 * types.
	 */
	private final Map<Geometry.Type, Map<Integer, Integer>> graphicIds;

	c(List<com.esri.core.internal.value.b> folders, Map<Geometry.Type, Map<Integer, Integer>> graphicIds) {
		this.folders = folders;
		this.graphicIds = graphicIds;
	}

	/** The folders, flat, the document's root first. */
	public List<com.esri.core.internal.value.b> a() {
		return folders;
	}

	/** By geometry type (POINT, POLYLINE, POLYGON): feature id to graphic id. */
	public Map<Geometry.Type, Map<Integer, Integer>> b() {
		return graphicIds;
	}
}
