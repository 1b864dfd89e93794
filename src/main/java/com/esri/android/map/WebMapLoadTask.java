/*
 * Loads a WebMap's layers off the UI thread and then adds them to the MapView. The layer list
 * keeps a fixed order: base layers, then operational layers, then reference layers. Layers from
 * the content object replace the web map's base map and reference layers. On failure the MapView
 * is notified and the layers built so far are still returned.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.List;

class WebMapLoadTask extends AsyncTask<WebMap, Void, List<Layer>> {

	private final OnWebMapLoadListener	listener;
	private final MapView				mapView;
	private final WebMapContent			content;

	public WebMapLoadTask(MapView mapView, WebMapContent content, OnWebMapLoadListener listener) {
		this.listener = listener;
		this.mapView = mapView;
		this.content = content;
	}

	@Override
	protected void onPostExecute(final List<Layer> result) {
		addLayers(result);
	}

	@Override
	protected List<Layer> doInBackground(WebMap... params) {
		return loadLayers(params);
	}

	protected List<Layer> loadLayers(WebMap... params) {
		List<Layer> webMapLayers = new ArrayList<Layer>();
		try {
			// Only the first WebMap argument is read, and a null one yields an empty list.
			final WebMap webMap = (params == null) ? null : params[0];
			if (webMap == null) return webMapLayers;

			PortalItem portalItem = webMap.getInfo();
			Portal portal = (portalItem != null) ? portalItem.getPortal() : null;
			WebMapLayerBuilder builder = new WebMapLayerBuilder(webMap, mapView, portal, true, listener);

			// Do we have a WebMap or custom layers?
			List<WebMapLayer> serviceReferenceToBaseLayers = new ArrayList<WebMapLayer>();
			// With content layers, the content's base layers are used as they are and no base map
			// is built.
			if ((content != null) && content.hasLayers()) {
				webMapLayers.addAll(content.getBaseLayers());
				for (Layer baseLayer : (List<Layer>) content.getBaseLayers())
					baseLayer.setFromWebMap(true);
			} else { // Read in the WebMap items...
				BaseMap baseMap = (content != null) ? content.getBaseMap() : null;
				// A base map from the content takes precedence over the web map's own.
				baseMap = (baseMap != null) ? baseMap : webMap.getBaseMap();
				if ((baseMap != null) && (baseMap.getBaseMapLayers() != null) && !baseMap.getBaseMapLayers().isEmpty()) {

					// Reference layers are kept apart and added after the
					// operational layers
					List<WebMapLayer> baseLayers = new ArrayList<WebMapLayer>();
					for (WebMapLayer layerObject : (List<WebMapLayer>) baseMap.getBaseMapLayers()) {
						if (layerObject.isReference())
							serviceReferenceToBaseLayers.add(layerObject);
						else baseLayers.add(layerObject);
					}

					List<Layer> layers = builder.createLayers(baseLayers);
					webMapLayers.addAll(layers);
					for (Layer baseLayer : layers)
						baseLayer.setFromWebMap(true);
				}
			}
			// Operational layers are always built from the web map, so they sit between the base
			// layers and the later layers.
			webMapLayers.addAll(builder.createLayers(webMap.getOperationalLayers()));

			if ((content != null) && content.hasLayers()) {
				webMapLayers.addAll(content.getOperationalLayers());
				for (Layer operLayer : (List<Layer>) content.getOperationalLayers())
					operLayer.setFromWebMap(true);
			} else {
				// The reference list is filled only in the base-map branch, so it is empty
				// whenever content layers were used.
				List<Layer> layers = builder.createLayers(serviceReferenceToBaseLayers);
				webMapLayers.addAll(layers);
				for (Layer baseLayer : layers)
					baseLayer.setFromWebMap(true);
			}
		} catch (UnsupportedOperationException error) {
			mapView.fireStatusChanged(OnStatusChangedListener.STATUS.WEBMAP_UNSUPPORTED_CONTENT);
			Log.e("ArcGIS", "Unsupported WebMap content.", error);
		} catch (Throwable error) {
			mapView.fireError(error);
		}
		return webMapLayers;
	}

	/**
	 * Called from onPostExecute on the UI thread; null layers are skipped.
	 */
	protected void addLayers(final List<Layer> result) {
		super.onPostExecute(result);
		if (mapView != null) {
			for (Layer layer : result)
				if (layer != null) this.mapView.addLayer(layer);
		}
	}
}
