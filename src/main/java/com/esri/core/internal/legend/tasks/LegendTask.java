/*
 * Sends one JSON request for the legend and indexes the given layers by id. For each layer in the
 * answer that matches one of them, it replaces the entries of that layer's legend list with Legend
 * objects built from the answer.
 */
package com.esri.core.internal.legend.tasks;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Reads a map service's legend ({url}/legend) and gives each of the layers its entries, matched
 * by layer id. Layers the legend does not list keep theirs.
 */
public class LegendTask {

	private final ArcGISLayerInfo[] layers;
	private final String url;
	private final UserCredentials credentials;

	public LegendTask(ArcGISLayerInfo[] layers, String url, UserCredentials credentials) {
		this.layers = layers;
		this.url = url;
		this.credentials = credentials;
	}

	/** True once the legend is read and handed out. */
	public boolean execute() throws IOException {
		String legendUrl = url + "/legend";
		JsonNode answer = JsonUtil.readNode(JsonRequestHandler.getParser(legendUrl, null,
				RequestConfig.create(legendUrl, credentials)));
		// When two layers share an id, the later one wins.
		Map<Integer, ArcGISLayerInfo> byId = new HashMap<Integer, ArcGISLayerInfo>();
		if (layers != null)
			for (ArcGISLayerInfo layer : layers)
				byId.put(layer.getId(), layer);
		for (JsonNode layer : answer.path("layers")) {
			// A missing layerId reads as -1, which matches only a layer whose id is -1; unmatched
			// answer layers are skipped.
			ArcGISLayerInfo info = byId.get(layer.path("layerId").asInt(-1));
			if (info == null)
				continue;
			List<Legend> legend = info.getLegend();
			legend.clear();
			// imageData is read as base64 binary; a missing width or height gives 0.
			for (JsonNode entry : layer.path("legend"))
				legend.add(new Legend(entry.path("label").asText(), entry.path("imageData").getBinaryValue(),
						entry.path("width").asInt(), entry.path("height").asInt()));
		}
		// Failures come as exceptions, so a return is always true.
		return true;
	}
}
