/*
 * Describes one dynamic layer request: the service layer id it draws from, plus optional drawing
 * info, definition expression and time options. toJson assembles the REST object by hand and emits
 * only the settings that are set.
 */
package com.esri.core.map;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * A layer of a map service drawn with settings of the caller's: another renderer, a definition
 * expression, time options. Its source is the service's layer of the same id.
 */
public class DynamicLayerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int id;
	private DrawingInfo drawingInfo;
	private String definitionExpression;
	private TimeOptions layerTimeOptions;

	public DynamicLayerInfo(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** The REST source of the layer: the map service layer of this id. */
	public String getLayerSource() {
		// For id 3 this gives {"type":"mapLayer","mapLayerId":3}.
		return "{\"type\":\"mapLayer\",\"mapLayerId\":" + id + "}";
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	public TimeOptions getLayerTimeOptions() {
		return layerTimeOptions;
	}

	public void setLayerTimeOptions(TimeOptions layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	/** The REST dynamic layer: {"id","source","drawingInfo","definitionExpression","layerTimeOptions"}. */
	public String toJson() {
		// id and source are always written, and the rest follow in a fixed order only when
		// non-null. A layer with id 2 and only the expression POP > 10 gives
		// {"id":2,"source":{"type":"mapLayer","mapLayerId":2},"definitionExpression":"POP > 10"}.
		StringBuilder json = new StringBuilder("{\"id\":").append(id).append(",\"source\":").append(getLayerSource());
		try {
			if (drawingInfo != null)
				json.append(",\"drawingInfo\":").append(drawingInfo.toJson());
		} catch (IOException e) {
			// drawingInfo.toJson declares IOException, and it is rethrown unchecked so this method
			// declares none.
			throw new IllegalStateException(e);
		}
		if (definitionExpression != null)
			json.append(",\"definitionExpression\":\"")
					.append(JsonStringEncoder.getInstance().quoteAsString(definitionExpression)).append('"');
		if (layerTimeOptions != null)
			json.append(",\"layerTimeOptions\":").append(layerTimeOptions.toJson());
		return json.append('}').toString();
	}
}
