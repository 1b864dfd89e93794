/*
 * Reads a time description from a JSON tree: the extent from a two-element timeExtent array, and
 * the names of the start and end time fields.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The time a temporal service or layer covers ("timeExtent": [start, end]) and, for a layer, the
 * fields that hold its features' times.
 */
public class TimeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private TimeExtent timeExtent;
	private String startTimeField;
	private String endTimeField;

	/** Reads a REST "timeInfo" object; null for a JSON null. The parser is left at its end. */
	public static TimeInfo fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		if (json == null || !json.isObject())
			return null;
		TimeInfo info = new TimeInfo();
		JsonNode extent = json.path("timeExtent");
		// Only a two-element array sets the extent, so [1000, 5000] gives 1000 to 5000; a missing
		// or other-sized array leaves it null.
		if (extent.size() == 2)
			info.timeExtent = new TimeExtent(extent.get(0).asLong(), extent.get(1).asLong());
		// Missing or non-text field names give null.
		info.startTimeField = json.path("startTimeField").getTextValue();
		info.endTimeField = json.path("endTimeField").getTextValue();
		return info;
	}

	public TimeExtent getTimeExtent() {
		return timeExtent;
	}

	public String getStartTimeField() {
		return startTimeField;
	}

	public String getEndTimeField() {
		return endTimeField;
	}
}
