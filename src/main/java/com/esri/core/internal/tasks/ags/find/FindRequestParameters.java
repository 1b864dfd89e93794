/*
 * Holds the settings of a map service find and writes them as request parameters. Setters store
 * values as given, and generateRequestParams builds a fresh ordered map from them on each call.
 * contains, returnGeometry, returnZ and returnM are always sent. layers, layerDefs, dynamicLayers,
 * sr, maxAllowableOffset and geometryPrecision are added only when set, while searchFields and
 * gdbVersion are put as null when unset. validate asks only for search text.
 */
package com.esri.core.internal.tasks.ags.find;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.LayerInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * What a map service's find operation looks for: the text, in which layers and fields, and how
 * the found features come back. The text is matched as a part of a value unless told otherwise,
 * and geometry is returned unless told otherwise.
 */
public class FindRequestParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private String searchText;
	/**
	 * True by default, so contains=true is sent unless it is turned off.
	 */
	private boolean containsSearchText = true;
	private String[] searchFields;
	private int[] layerIds;
	private Map layerDefs;
	private LayerInfo[] layerInfos;
	private SpatialReference outputSpatialRef;
	private boolean returnGeometry = true;
	/**
	 * 0 by default, and only a positive offset is sent.
	 */
	private double maxAllowableOffset;
	/**
	 * -1 means not set; any value of 0 or more is sent, so 0 counts as a precision here.
	 */
	private int geometryPrecision = -1;
	private boolean returnZ;
	private boolean returnM;
	private String gdbVersion;

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Null search text is put as null; validate rejects it before a request is sent.
		params.put("searchText", searchText);
		params.put("contains", String.valueOf(containsSearchText));
		// Fields NAME and STATE give NAME,STATE.
		params.put("searchFields", searchFields == null ? null : join(searchFields));
		// An empty array sends layers as an empty string, while null leaves the parameter out.
		if (layerIds != null) {
			StringBuilder layers = new StringBuilder();
			for (int id : layerIds)
				layers.append(layers.length() == 0 ? "" : ",").append(id);
			params.put("layers", layers.toString());
		}
		if (layerDefs != null && !layerDefs.isEmpty()) {
			// {"<layer id>":"<definition expression>",…}
			StringBuilder defs = new StringBuilder("{");
			for (Iterator i = layerDefs.entrySet().iterator(); i.hasNext();) {
				Map.Entry def = (Map.Entry) i.next();
				// The first entry opens with a quote only, later ones with a comma and a quote.
				// Values are escaped with JsonStringEncoder, so 3 mapped to A=1 and 5 mapped to
				// B=2 give {"3":"A=1","5":"B=2"}.
				defs.append(defs.length() == 1 ? "\"" : ",\"").append(def.getKey()).append("\":\"")
						.append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(def.getValue()))).append('"');
			}
			params.put("layerDefs", defs.append('}').toString());
		}
		// An empty array still sends dynamicLayers as [].
		if (layerInfos != null) {
			StringBuilder layers = new StringBuilder("[");
			for (LayerInfo info : layerInfos)
				layers.append(layers.length() == 1 ? "" : ",").append(info.toJson());
			params.put("dynamicLayers", layers.append(']').toString());
		}
		if (outputSpatialRef != null)
			params.put("sr", String.valueOf(outputSpatialRef.getID()));
		params.put("returnGeometry", String.valueOf(returnGeometry));
		if (maxAllowableOffset > 0)
			params.put("maxAllowableOffset", String.valueOf(maxAllowableOffset));
		if (geometryPrecision >= 0)
			params.put("geometryPrecision", String.valueOf(geometryPrecision));
		params.put("returnZ", String.valueOf(returnZ));
		params.put("returnM", String.valueOf(returnM));
		params.put("gdbVersion", gdbVersion);
		return params;
	}

	/**
	 * Joins with commas and no spaces; an empty array gives an empty string.
	 */
	private static String join(String[] values) {
		StringBuilder text = new StringBuilder();
		for (String value : values)
			text.append(text.length() == 0 ? "" : ",").append(value);
		return text.toString();
	}

	@Override
	public boolean validate() {
		// An empty string passes; only null fails.
		return searchText != null;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public boolean isContainsSearchText() {
		return containsSearchText;
	}

	public void setContainsSearchText(boolean containsSearchText) {
		this.containsSearchText = containsSearchText;
	}

	public String[] getSearchFields() {
		return searchFields;
	}

	public void setSearchFields(String[] searchFields) {
		this.searchFields = searchFields;
	}

	public int[] getLayerIds() {
		return layerIds;
	}

	public void setLayerIds(int[] layerIds) {
		this.layerIds = layerIds;
	}

	public Map getLayerDefs() {
		return layerDefs;
	}

	/**
	 * Keys are layer ids and values are definition expressions, both written in their String form.
	 */
	public void setLayerDefs(Map layerDefs) {
		this.layerDefs = layerDefs;
	}

	/**
	 * The infos are written only as dynamicLayers, and nothing reads them back.
	 */
	public void setLayerInfos(LayerInfo[] layerInfos) {
		this.layerInfos = layerInfos;
	}

	public SpatialReference getOutputSpatialRef() {
		return outputSpatialRef;
	}

	public void setOutputSpatialRef(SpatialReference outputSpatialRef) {
		this.outputSpatialRef = outputSpatialRef;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	public double getMaxAllowableOffset() {
		return maxAllowableOffset;
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		this.maxAllowableOffset = maxAllowableOffset;
	}

	public int getGeometryPrecision() {
		return geometryPrecision;
	}

	public void setGeometryPrecision(int geometryPrecision) {
		this.geometryPrecision = geometryPrecision;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public boolean isReturnM() {
		return returnM;
	}

	public void setReturnM(boolean returnM) {
		this.returnM = returnM;
	}

	public String getGdbVersion() {
		return gdbVersion;
	}

	public void setGdbVersion(String gdbVersion) {
		this.gdbVersion = gdbVersion;
	}
}
