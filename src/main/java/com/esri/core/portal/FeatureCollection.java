package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureCollection {

	private boolean showLegend = false;

	/** The layers. */
	private ArrayList layers = null;

	private FeatureCollection() {
	}

	/**
	 * From json.
	 * 
	 * @param jp
	 *            the jp
	 * @return the feature collection
	 * @throws PortalException
	 *             the portal exception
	 */
	public static FeatureCollection fromJson(JsonParser jp)
			throws PortalException, IOException {
		FeatureCollection featureCollection = null;
		// Returns null rather than throwing when the parser is not at an object start.
		if (!JsonUtil.isObjectStart(jp))
			return null;
		featureCollection = new FeatureCollection();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("showLegend".equals(name)) // $NON-NLS-1$
				featureCollection.showLegend = jp.getBooleanValue();
			else if ("layers".equals(name)) // $NON-NLS-1$
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) // $NON-NLS-1$
				{
					// Layers stay null when absent or not an array, so getLayers can return null.
					featureCollection.layers = new ArrayList();
					while (jp.nextToken() != JsonToken.END_ARRAY)
						featureCollection.layers.add(WebMapSubLayer.parse(jp));
				} else {
					jp.skipChildren();
				}
			else
				jp.skipChildren();
		}

		// layers without their own legend setting take the collection's
		if (featureCollection.layers != null) {
			// Runs after the whole object is read, so the order of showLegend and layers in the
			// JSON does not matter.
			for (Iterator iterator = featureCollection.layers.iterator(); iterator.hasNext();) {
				WebMapSubLayer subLayer = (WebMapSubLayer) iterator.next();
				// Layers that carry their own showLegend keep it.
				if (!subLayer.hasShowLegend())
					subLayer.showLegend = featureCollection.showLegend;
			}

		}
		return featureCollection;
	}

	/**
	 * Gets the layers.
	 * 
	 * @return the layers
	 */
	public List getLayers() {
		return layers;
	}

	/**
	 * Checks if is show legend.
	 * 
	 * @return true, if is show legend
	 */
	public boolean isShowLegend() {
		return showLegend;
	}

}
