/*
 * Reuses GPRasterData's fields and JSON form unchanged; create picks this class for
 * "GPRasterDataLayer".
 */
package com.esri.core.tasks.ags.geoprocessing;

/** A raster layer, given as a raster: {url, format}. */
public class GPRasterDataLayer extends GPRasterData {

	private static final long serialVersionUID = 1L;

	public GPRasterDataLayer(String paramName) {
		super(paramName);
	}
}
