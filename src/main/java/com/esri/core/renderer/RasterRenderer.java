/*
 * Declares the one operation raster renderers share, writing themselves as JSON text.
 */
package com.esri.core.renderer;

import java.io.IOException;
import java.io.Serializable;

/**
 * Draws the pixels of a raster.
 */
public interface RasterRenderer extends Serializable {

	String toJson() throws IOException;
}
