/*
 * Pairs a geometry with the spatial reference its coordinates are in, as an immutable value whose
 * equality and hash take both parts into account, null parts included.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/** A geometry together with the spatial reference of its coordinates (either may be null). */
public class MapGeometry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Geometry geometry;
	private final SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MapGeometry))
			return false;
		MapGeometry m = (MapGeometry) o;
		// Null-safe on each side: two instances with null geometries and equal references are
		// equal.
		return (geometry == null ? m.geometry == null : geometry.equals(m.geometry))
				&& (spatialReference == null ? m.spatialReference == null : spatialReference.equals(m.spatialReference));
	}

	@Override
	public int hashCode() {
		// Uses the same null rule as equals, with 0 for a null part, so equal instances hash
		// alike.
		return (geometry == null ? 0 : geometry.hashCode()) * 31
				+ (spatialReference == null ? 0 : spatialReference.hashCode());
	}
}
