/*
 * Stores four doubles and provides sizing, merging and containment tests used by the other
 * geometry code. setCoords and the constructors sort each axis, but the single-bound setters store
 * the value as given, so they can leave xmin above xmax. inflate treats such a box as empty, while
 * getWidth and getHeight simply return negative values.
 */
package com.esri.core.geometry;

/** An axis-aligned rectangle; empty while any bound is NaN. */
public class Envelope extends Geometry {

	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

	/** An empty envelope. */
	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/** The corners may come in any order; they are sorted. */
	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		// Math.min and Math.max return NaN when either argument is NaN, so a NaN corner makes the
		// envelope empty. Example: (5, 1, 2, 3) stores xmin 2 and xmax 5.
		this.xmin = Math.min(xmin, xmax);
		this.xmax = Math.max(xmin, xmax);
		this.ymin = Math.min(ymin, ymax);
		this.ymax = Math.max(ymin, ymax);
	}

	public Envelope(Point center, double width, double height) {
		this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
				center.getY() + height / 2);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double v) {
		xmin = v;
	}

	public void setYMin(double v) {
		ymin = v;
	}

	public void setXMax(double v) {
		xmax = v;
	}

	public void setYMax(double v) {
		ymax = v;
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	/** The center, or an empty point for an empty envelope. */
	public Point getCenter() {
		return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY());
	}

	/** Moves each side out by dx (left and right) and dy (bottom and top); negative values shrink. */
	public void inflate(double dx, double dy) {
		if (isEmpty())
			return;
		xmin -= dx;
		xmax += dx;
		ymin -= dy;
		ymax += dy;
		// Shrinking past zero width or height would invert the box; e.g. xmin 0 and xmax 4
		// inflated by -3 give xmin 3 and xmax 1, so the envelope is emptied instead.
		if (xmin > xmax || ymin > ymax)
			setEmpty();
	}

	/** Grows to take in the point; an empty envelope becomes that point. */
	public void merge(Point p) {
		if (p.isEmpty())
			return;
		if (isEmpty()) {
			xmin = xmax = p.getX();
			ymin = ymax = p.getY();
			return;
		}
		xmin = Math.min(xmin, p.getX());
		xmax = Math.max(xmax, p.getX());
		ymin = Math.min(ymin, p.getY());
		ymax = Math.max(ymax, p.getY());
	}

	public void merge(Envelope e) {
		if (e.isEmpty())
			return;
		// Merging the two corners as points grows this envelope over the whole of e, and the first
		// merge handles this envelope being empty.
		merge(new Point(e.xmin, e.ymin));
		merge(new Point(e.xmax, e.ymax));
	}

	/** True when the point lies inside or on the boundary. */
	public boolean contains(Point p) {
		return !isEmpty() && !p.isEmpty() && p.getX() >= xmin && p.getX() <= xmax && p.getY() >= ymin
				&& p.getY() <= ymax;
	}

	/** True when e lies inside this envelope (boundaries may touch). */
	public boolean contains(Envelope e) {
		return !isEmpty() && !e.isEmpty() && e.xmin >= xmin && e.xmax <= xmax && e.ymin >= ymin
				&& e.ymax <= ymax;
	}

	public void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.xmin = xmin;
		env.ymin = ymin;
		env.xmax = xmax;
		env.ymax = ymax;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Envelope))
			return false;
		Envelope e = (Envelope) o;
		// same treats NaN as equal to NaN, so any two fully empty envelopes are equal, while one
		// with only some NaN bounds equals only the same pattern.
		return same(xmin, e.xmin) && same(ymin, e.ymin) && same(xmax, e.xmax) && same(ymax, e.ymax);
	}

	@Override
	public int hashCode() {
		return ((hash(xmin) * 31 + hash(ymin)) * 31 + hash(xmax)) * 31 + hash(ymax);
	}

	@Override
	public String toString() {
		return "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
	}
}
