/*
 * A MultiPath whose type is POLYLINE; all point and path handling is inherited.
 */
package com.esri.core.geometry;

/** One or more paths of connected line segments. */
public class Polyline extends MultiPath {

	private static final long serialVersionUID = 1L;

	public Polyline() {
	}

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}
}
