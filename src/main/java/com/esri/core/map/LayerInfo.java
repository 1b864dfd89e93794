/*
 * Holds a layer id with its source and writes both as one JSON object.
 */
package com.esri.core.map;

import java.io.Serializable;

/**
 * A layer a request works on, by its id and its source (REST JSON, e.g.
 * {"type":"mapLayer","mapLayerId":2}).
 */
public class LayerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	private final String layerSource;

	public LayerInfo(int id, String layerSource) {
		this.id = id;
		this.layerSource = layerSource;
	}

	public int getId() {
		return id;
	}

	public String getLayerSource() {
		return layerSource;
	}

	/** {"id":…,"source":…} */
	public String toJson() {
		// layerSource is inserted unquoted, so it must already be JSON: id 3 with
		// {"type":"mapLayer","mapLayerId":2} gives
		// {"id":3,"source":{"type":"mapLayer","mapLayerId":2}}.
		return "{\"id\":" + id + ",\"source\":" + layerSource + "}";
	}
}
