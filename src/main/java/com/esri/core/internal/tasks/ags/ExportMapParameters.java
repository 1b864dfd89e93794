/*
 * Extends the image export with a map service's layer choice, definition expressions, dynamic
 * layers, image spatial reference and time, and with a wrap-around shift of the extent. The
 * constructor passes the extent and reference to the parent and keeps its own copies, because
 * generateRequestParams must recompute the box. generateRequestParams starts from the parent's map
 * and overwrites bbox and imageSR, or adds entries, only when the matching setting is present.
 * Options that are not set keep the parent's values or stay absent.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * What a map service's export draws: an image of an extent, and of it the layers shown, their
 * definitions, dynamic layers and time options, at a time.
 */
public class ExportMapParameters extends ExportImageParameters {

	private static final long serialVersionUID = 1L;

	/** Web Mercator's world width in meters. */
	private static final double MERCATOR_WORLD = 2 * 20037508.342789244;

	/**
	 * The same extent and reference the parent got, kept here to compute the shifted bbox and the
	 * world width.
	 */
	private final Envelope extent;
	private final SpatialReference extentSR;
	/**
	 * Null unless set; while it is null, the parent's imageSR, the extent's id, stays.
	 */
	private SpatialReference spatialReference;
	private Map layerDefinitions;
	private boolean wrapAroundEnabled;
	private double centerMeridian;
	private List dynamicLayerInfos;
	private String layers;
	private Map timeOptions;
	private TimeExtent timeExtent;

	public ExportMapParameters(Envelope extent, SpatialReference spatialReference, int width, int height) {
		super(extent, spatialReference, width, height);
		this.extent = extent;
		this.extentSR = spatialReference;
	}

	/** The definition expression of each layer, by layer id. */
	public void setLayerDefinitions(Map layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	public void setWrapAroundEnabled(boolean wrapAroundEnabled) {
		this.wrapAroundEnabled = wrapAroundEnabled;
	}

	/** The longitude at the middle of the view; with wrap-around the extent is moved into the world it names. */
	public void setCenterMeridian(double centerMeridian) {
		this.centerMeridian = centerMeridian;
	}

	/**
	 * Whether the view goes over the 180th meridian. One export draws one world, the one the
	 * middle of the view is in, so the request does not change.
	 */
	public void setCrossDateline(boolean crossDateline) {
	}

	public void setDynamicLayerInfos(List dynamicLayerInfos) {
		this.dynamicLayerInfos = dynamicLayerInfos;
	}

	/** The comma-separated ids of the layers shown; an empty string shows none. */
	public void setLayers(String layers) {
		this.layers = layers;
	}

	/** The spatial reference of the image; that of the extent unless set. */
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	/** The time options of each layer, by layer id. */
	public void setTimeOptions(Map timeOptions) {
		this.timeOptions = timeOptions;
	}

	public void setTimeExtent(TimeExtent timeExtent) {
		this.timeExtent = timeExtent;
	}

	@Override
	public Map generateRequestParams() {
		Map params = super.generateRequestParams();
		// Moves the extent by whole worlds: Math.round(centerMeridian / 360) counts how many
		// worlds the middle of the view is from the central one. With WGS84 and centerMeridian
		// 400, round(1.11) is 1 and the shift is 360, so an extent from 380 to 420 is sent as 20
		// to 60. A reference of unknown width gives 0, and so no shift.
		double shift = wrapAroundEnabled ? Math.round(centerMeridian / 360) * worldWidth(extentSR) : 0;
		// Only x moves; y is sent as given.
		if (shift != 0)
			params.put("bbox", (extent.getXMin() - shift) + "," + extent.getYMin() + "," + (extent.getXMax() - shift)
					+ "," + extent.getYMax());
		// A set reference with an id above 0 overrides the parent's imageSR; otherwise the
		// parent's value stays.
		if (spatialReference != null && spatialReference.getID() > 0)
			params.put("imageSR", String.valueOf(spatialReference.getID()));
		if (layers != null)
			params.put("layers", "show:" + layers);
		if (layerDefinitions != null && !layerDefinitions.isEmpty())
			params.put("layerDefs", json(layerDefinitions, true));
		if (dynamicLayerInfos != null && !dynamicLayerInfos.isEmpty()) {
			StringBuilder json = new StringBuilder("[");
			for (Object info : dynamicLayerInfos)
				json.append(json.length() > 1 ? "," : "").append(((DynamicLayerInfo) info).toJson());
			params.put("dynamicLayers", json.append(']').toString());
		}
		if (timeExtent != null)
			params.put("time", timeExtent.getStartTime() + "," + timeExtent.getEndTime());
		if (timeOptions != null && !timeOptions.isEmpty())
			params.put("layerTimeOptions", json(timeOptions, false));
		return params;
	}

	/** The width of the world in the spatial reference's units; 0 when unknown. */
	private static double worldWidth(SpatialReference sr) {
		int wkid = sr == null ? 0 : sr.getID();
		if (wkid == SpatialReference.WKID_WGS84)
			return 360;
		// These three ids share the Web Mercator width; any other id, or a null reference, gives
		// 0.
		return wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 || wkid == 102113 || wkid == 3857
				? MERCATOR_WORLD : 0;
	}

	/** {"<id>":value,...}: strings quoted, time options as their JSON. */
	private static String json(Map byId, boolean strings) {
		StringBuilder json = new StringBuilder("{");
		for (Iterator it = byId.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Keys are written in their String form. In the string form, values are escaped with
			// JsonStringEncoder before quoting, so 1 mapped to NAME = 'A' gives {"1":"NAME =
			// 'A'"}.
			json.append(json.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":");
			if (strings)
				json.append('"').append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(entry.getValue())))
						.append('"');
			else
				json.append(((TimeOptions) entry.getValue()).toJson());
		}
		return json.append('}').toString();
	}
}
