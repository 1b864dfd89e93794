/*
 * Defines what every geometry reports (type, emptiness and bounding box), plus NaN-aware
 * comparison and hashing helpers.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * Base of all geometries. Coordinates carry no spatial reference; a {@link MapGeometry} pairs
 * them with one.
 */
public abstract class Geometry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kinds of geometry. */
	public enum Type {
		UNKNOWN, POINT, LINE, ENVELOPE, MULTIPOINT, POLYLINE, POLYGON
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	/** Sets env to the bounding box of this geometry (empty when this is empty). */
	public abstract void queryEnvelope(Envelope env);

	static boolean same(double a, double b) {
		// Only NaN fails a != a, so two NaNs match.
		return a == b || (a != a && b != b);
	}

	static int hash(double d) {
		// Adding 0.0 maps -0.0 to 0.0, so the hashes agree with same.
		return Double.hashCode(d + 0.0);
	}
}
