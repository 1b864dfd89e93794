/*
 * Holds points in insertion order; add always stores a new Point built from the coordinates, and
 * the envelope and equality are computed over that list.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** An ordered set of points. */
public class MultiPoint extends Geometry {

	private static final long serialVersionUID = 1L;

	private final List<Point> points = new ArrayList<Point>();

	public MultiPoint() {
	}

	public void add(double x, double y) {
		points.add(new Point(x, y));
	}

	public void add(Point p) {
		points.add(new Point(p.getX(), p.getY()));
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		return points.get(index);
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		for (Point p : points)
			env.merge(p);
	}

	@Override
	public boolean equals(Object o) {
		// Equal when both hold equal points in the same order.
		return o instanceof MultiPoint && points.equals(((MultiPoint) o).points);
	}

	@Override
	public int hashCode() {
		return points.hashCode();
	}
}
