package com.esri.core.map;

/**
 * The tool a feature template draws its geometry with.
 */
public enum FeatureTemplate$DRAWING_TOOL {
	NONE, POINT, LINE, POLYGON, RECTANGLE, FREEHAND, AUTO_COMPLETE_POLYGON, CIRCLE, ELLIPSE
}
