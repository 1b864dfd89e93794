/*
 * A two-coordinate position whose fields start as NaN, so the no-argument constructor gives an
 * empty point; equals and hashCode go through the same and hash helpers one coordinate at a time.
 */
package com.esri.core.geometry;

/** A single position; empty when its coordinates are NaN. */
public class Point extends Geometry {

	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		// One NaN coordinate is enough: Point(1, NaN) is empty.
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// Clears env first so it ends up bounding this point alone.
		env.setEmpty();
		env.merge(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		return same(x, p.x) && same(y, p.y);
	}

	@Override
	public int hashCode() {
		return 31 * hash(x) + hash(y);
	}

	@Override
	public String toString() {
		return "Point[" + x + ", " + y + "]";
	}
}
