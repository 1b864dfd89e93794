/*
 * Stores all paths as one flat point list plus the index where each path begins, so a path is the
 * slice from its start up to the next path's start or the end of the list. Points are only ever
 * appended: startPath records a new start index and lineTo extends the last path. The envelope and
 * equality work over the flat list and the start indexes.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** Base of {@link Polyline} and {@link Polygon}: a list of paths, each a run of points. */
public abstract class MultiPath extends Geometry {

	private static final long serialVersionUID = 1L;

	private final List<Point> points = new ArrayList<Point>();
	private final List<Integer> starts = new ArrayList<Integer>();

	/** Begins a new path at (x, y). */
	public void startPath(double x, double y) {
		starts.add(points.size());
		points.add(new Point(x, y));
	}

	public void startPath(Point p) {
		startPath(p.getX(), p.getY());
	}

	/** Adds a point to the current path (starting one if there is none). */
	public void lineTo(double x, double y) {
		// With no path yet the point list is also empty, so 0 is exactly the start the implicit
		// first path needs.
		if (starts.isEmpty())
			starts.add(0);
		points.add(new Point(x, y));
	}

	public void lineTo(Point p) {
		lineTo(p.getX(), p.getY());
	}

	public int getPathCount() {
		return starts.size();
	}

	/** Index of the first point of the path. */
	public int getPathStart(int path) {
		return starts.get(path);
	}

	/** Index one past the last point of the path. */
	public int getPathEnd(int path) {
		// Example: starts [0, 3] over five points gives path 0 the range 0..3 and path 1 the range
		// 3..5.
		return path + 1 < starts.size() ? starts.get(path + 1) : points.size();
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		return points.get(index);
	}

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// Emptying first makes the result the bounds of these points alone, not a union with what
		// env held before.
		env.setEmpty();
		for (Point p : points)
			env.merge(p);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Exact class match, so a Polyline and a Polygon with the same points are never equal.
		if (o == null || o.getClass() != getClass())
			return false;
		MultiPath m = (MultiPath) o;
		return points.equals(m.points) && starts.equals(m.starts);
	}

	@Override
	public int hashCode() {
		return points.hashCode() * 31 + starts.hashCode();
	}
}
