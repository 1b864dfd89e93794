package com.esri.core.portal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One base map from a web map, holding its title and its layers.
 */
public class BaseMap {

	String title;
	final ArrayList baseMapLayers = new ArrayList();

	protected BaseMap() {
	}

	public static BaseMap fromJson(JsonParser jp) throws PortalException {
		try {
			BaseMap baseMap = new BaseMap();
			// Every field other than title and an array of layers is skipped whole.
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String name = jp.getCurrentName();
				jp.nextToken();
				if ("title".equals(name))
					baseMap.title = jp.getText();
				else if ("baseMapLayers".equals(name)) // $NON-NLS-1$
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) // $NON-NLS-1$
					{
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							WebMapLayer webMapLayer = WebMapLayer
									.fromJson(jp);
							// Every layer read here is marked as a base layer.
							webMapLayer.mIsBaseLayer = true;
							baseMap.baseMapLayers.add(webMapLayer);
						}

					} else {
						jp.skipChildren();
					}
				else {
					jp.skipChildren();
				}
			}

			// layers with an empty title take the title of the base map
			if (baseMap.title != null && baseMap.title.trim().length() != 0) {
				if (baseMap.baseMapLayers != null
						&& baseMap.baseMapLayers.size() > 0) {
					Iterator iterator = baseMap.baseMapLayers.iterator();
					while (iterator.hasNext()) {
						WebMapLayer webMapLayer = (WebMapLayer) iterator.next();
						// Only titles that are present but blank are replaced, so a null title
						// stays null.
						if (webMapLayer.title != null
								&& webMapLayer.title.trim().length() == 0)
							webMapLayer.title = baseMap.title;
					}
				}
			}
			return baseMap;
		} catch (Exception e) {
			// Any parse or cast failure is wrapped, so callers only see PortalException.
			throw new PortalException("Unable to construct a BaseMap", e);
		}
	}

	/**
	 * Gets the base map layers for this base map
	 * 
	 * @return a {@link List} of {@link WebMapLayer}s for this baseMap
	 */
	public List getBaseMapLayers() {
		return baseMapLayers;
	}

	/**
	 * Gets the title for this base map
	 * 
	 * @return a {@link String}
	 */
	public String getTitle() {
		return title;
	}
}
