/*
 * Collects an extent, its spatial reference, an image size and an optional DPI, and writes them as
 * the query parameters of an export that returns a transparent PNG as raw bytes.
 * generateRequestParams fills a fresh ordered map on each call. Subclasses start from that map and
 * overwrite or add entries.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an export operation draws: the extent, in its spatial reference, at a size in pixels, as
 * a transparent PNG returned as the image itself (f=image).
 */
public class ExportImageParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final Envelope extent;
	private final SpatialReference spatialReference;
	private final int width;
	private final int height;
	private int dpi;

	public ExportImageParameters(Envelope extent, SpatialReference spatialReference, int width, int height) {
		this.extent = extent;
		this.spatialReference = spatialReference;
		this.width = width;
		this.height = height;
	}

	/** The resolution the service draws at; 0 (the default) leaves it to the service. */
	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("f", "image");
		// The order is xmin,ymin,xmax,ymax; for example, an extent from (0,0) to (100,50) gives
		// 0.0,0.0,100.0,50.0.
		params.put("bbox", extent.getXMin() + "," + extent.getYMin() + "," + extent.getXMax() + "," + extent.getYMax());
		// A missing spatial reference, or one with an id of 0 or less, leaves both bboxSR and
		// imageSR null. Otherwise the same id is used for both, so the image is drawn in the
		// extent's reference.
		String wkid = spatialReference == null || spatialReference.getID() <= 0 ? null
				: String.valueOf(spatialReference.getID());
		params.put("bboxSR", wkid);
		params.put("imageSR", wkid);
		params.put("size", width + "," + height);
		params.put("format", "png");
		params.put("transparent", "true");
		// A DPI of 0 or less puts dpi as null.
		params.put("dpi", dpi > 0 ? String.valueOf(dpi) : null);
		return params;
	}

	@Override
	public boolean validate() {
		// An empty extent, or a size of 0 or less in either dimension, fails.
		return extent != null && !extent.isEmpty() && width > 0 && height > 0;
	}
}
