/*
 * Loads a web map from its portal item's data and parses it into operational layers and a base
 * map. newInstance fetches the item's data stream from the portal's sharing URL with the portal's
 * credentials. It hands a parser over that stream to fromJson and closes the stream afterwards.
 * fromJson streams through the top-level object, reads only the two fields it knows and skips the
 * rest.
 */
package com.esri.core.portal;

import com.esri.core.internal.tasks.ags.PortalItemDataTask;
import com.esri.core.internal.tasks.ags.PortalTaskInput;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A web map: its operational layers and base map, read from the data of its portal item.
 */
public class WebMap {

	private final PortalItem info;
	private final List<WebMapLayer> operationalLayers = new ArrayList<WebMapLayer>();
	private BaseMap baseMap;

	private WebMap(PortalItem info) {
		this.info = info;
	}

	/** The web map of a portal item, read from the item's data on its portal. */
	public static WebMap newInstance(PortalItem item) throws IOException, PortalException {
		Portal portal = item.getPortal();
		// The item id selects whose data is fetched; the portal's own credentials go with the
		// request.
		InputStream data = new PortalItemDataTask(new PortalTaskInput(portal), portal.findSharingUrl(),
				item.getItemId(), portal.credentials).getDataStream();
		try {
			return fromJson(JsonUtil.createParser(data), item);
		} finally {
			data.close();
		}
	}

	/** Reads web map JSON at the parser; null when no object is there. */
	public static WebMap fromJson(JsonParser parser, PortalItem info) throws IOException, PortalException {
		// Any token other than an object start gives null here.
		if (!JsonUtil.isObjectStart(parser))
			return null;
		WebMap webMap = new WebMap(info);
		// Each pass begins on a field name; the END_OBJECT of the top-level object ends the loop.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves to the field's value, which the branches below expect as the current token.
			parser.nextToken();
			if ("operationalLayers".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY)
				while (parser.nextToken() != JsonToken.END_ARRAY)
					webMap.operationalLayers.add(WebMapLayer.fromJson(parser));
			else if ("baseMap".equals(name) && parser.getCurrentToken() == JsonToken.START_OBJECT)
				webMap.baseMap = BaseMap.fromJson(parser);
			else
				parser.skipChildren();
		}
		return webMap;
	}

	/** The portal item of the web map; null for a web map read without one. */
	public PortalItem getInfo() {
		return info;
	}

	public BaseMap getBaseMap() {
		return baseMap;
	}

	public List<WebMapLayer> getOperationalLayers() {
		return operationalLayers;
	}
}
