/*
 * Immutable record of one KML ground overlay. It holds where the image is, which box it covers and
 * in which spatial reference, and the overlay's id, name, description and visibility. All values
 * are fixed at construction and read back through the single-letter getters.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A KML GroundOverlay: the address of its image, the box the image covers, its feature id, name,
 * description and visibility.
 */
public class c {

	private final String href;
	/**
	 * This is the same Envelope object that was passed in, so later changes to that object show
	 * through d().
	 */
	private final Envelope box;
	/**
	 * The spatial reference is kept apart from the box and read through c().
	 */
	private final SpatialReference spatialReference;
	private final int id;
	private final String name;
	private final String description;
	private final boolean visible;

	public c(String href, Envelope box, SpatialReference spatialReference, int id, String name, String description,
			boolean visible) {
		this.href = href;
		this.box = box;
		this.spatialReference = spatialReference;
		this.id = id;
		this.name = name;
		this.description = description;
		this.visible = visible;
	}

	/** The spatial reference of the box. */
	public SpatialReference c() {
		return spatialReference;
	}

	/** The box the image covers (the LatLonBox), empty if the overlay has none. */
	public Envelope d() {
		return box;
	}

	/** The address of the image (the Icon's href), resolved against the KML's address. */
	public String e() {
		return href;
	}

	/** The feature id. */
	public int f() {
		return id;
	}

	public String g() {
		return name;
	}

	public String h() {
		return description;
	}

	public boolean i() {
		return visible;
	}
}
