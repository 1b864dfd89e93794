/*
 * Adds the polygon type and an even-odd point test over the rings that MultiPath holds.
 */
package com.esri.core.geometry;

/** One or more rings. Rings are kept open: the closing point is implied, not stored. */
public class Polygon extends MultiPath {

	private static final long serialVersionUID = 1L;

	public Polygon() {
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}

	/** Even-odd (ray casting) test over all rings; points on an edge may fall either way. */
	boolean contains(double x, double y) {
		boolean inside = false;
		for (int r = 0; r < getPathCount(); r++) {
			int start = getPathStart(r), end = getPathEnd(r);
			// j trails i by one and starts at the last point, so the edge from the last point back
			// to the first closes each ring. Example: square (0,0),(2,0),(2,2),(0,2) and point
			// (1,1): only the edge (2,0)-(2,2) crosses y = 1 to the right of x = 1, at x = 2, so
			// inside ends true.
			for (int i = start, j = end - 1; i < end; j = i++) {
				Point a = getPoint(i), b = getPoint(j);
				// The straddle test guarantees the two y values differ, so the division is never
				// by zero; a point inside a hole flips twice and ends outside.
				if ((a.getY() > y) != (b.getY() > y)
						&& x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX())
					inside = !inside;
			}
		}
		return inside;
	}
}
