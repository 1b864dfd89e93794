/*
 * createLayers walks the web map's layers in order and picks the kind of layer from the URL's path
 * alone. It first drops any query or fragment and lowercases the path. The map view's spatial
 * reference and the portal's credentials, captured at construction, go into the layers it makes.
 * An unsupported entry throws and ends the whole call, so no partial list is returned.
 */
package com.esri.android.map;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.portal.WebMapSubLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Makes the layers of a web map's layers, by their service: a map service gives a dynamic map
 * service layer (with the portal's credentials), a KML or KMZ file a KML layer, and features the
 * web map carries itself a feature layer for each layer of their collection. Other content is not
 * supported.
 */
class WebMapLayerBuilder {

	private final MapView mapView;
	private final UserCredentials credentials;
	private final boolean initLayers;

	WebMapLayerBuilder(WebMap webMap, MapView mapView, Portal portal, boolean initLayers,
			OnWebMapLoadListener listener) {
		this.mapView = mapView;
		this.credentials = portal == null ? null : portal.getCredentials();
		this.initLayers = initLayers;
	}

	/** The layers, in the web map's order, each named by its title. */
	List<Layer> createLayers(List<WebMapLayer> webMapLayers) {
		List<Layer> layers = new ArrayList<Layer>();
		if (webMapLayers == null)
			return layers;
		for (WebMapLayer webMapLayer : webMapLayers) {
			String url = webMapLayer.getUrl();
			// Example: "…/Roads/MapServer/?token=x" becomes "…/roads/mapserver/", which the map
			// service test below accepts. A null URL gives the empty path.
			String path = url == null ? "" : url.replaceAll("[?#].*", "").toLowerCase(Locale.ROOT);
			Layer layer;
			// A feature collection wins over any URL and yields one feature layer per sublayer,
			// each taking the parent's visibility. continue skips the naming below, since each
			// sublayer brings its own name.
			if (webMapLayer.getFeatureCollection() != null) {
				List<?> subLayers = webMapLayer.getFeatureCollection().getLayers();
				for (Object subLayer : subLayers == null ? new ArrayList<Object>() : subLayers)
					layers.add(featureLayer((WebMapSubLayer) subLayer, webMapLayer.isVisible()));
				continue;
			} else if (url == null)
				throw new UnsupportedOperationException("A web map layer without a service: " + webMapLayer.getTitle());
			else if (path.matches(".*/mapserver/?"))
				layer = new ArcGISDynamicMapServiceLayer(url, null, credentials, initLayers);
			else if (path.endsWith(".kml") || path.endsWith(".kmz")) {
				SpatialReference sr = mapView == null ? null : mapView.getSpatialReference();
				// A KML layer uses the map view's spatial reference, or WGS 1984 when there is no
				// map view or it has none yet.
				layer = new KMLLayer(url, sr != null ? sr : SpatialReference.create(SpatialReference.WKID_WGS84), initLayers);
			} else
				throw new UnsupportedOperationException("Unsupported web map layer: " + url);
			// An empty or missing title leaves the layer's name as its constructor set it.
			if (webMapLayer.getTitle() != null && webMapLayer.getTitle().length() > 0)
				layer.setName(webMapLayer.getTitle());
			layer.setVisible(webMapLayer.isVisible());
			layers.add(layer);
		}
		return layers;
	}

	/** A feature layer of the sublayer's features, named by its layer definition. */
	private Layer featureLayer(WebMapSubLayer subLayer, boolean visible) {
		// The sublayer's own spatial reference wins, then the map view's; with neither, the layer
		// gets null.
		SpatialReference sr = subLayer.getSpatialReference() != null ? subLayer.getSpatialReference()
				: mapView == null ? null : mapView.getSpatialReference();
		ArcGISFeatureLayer layer = new ArcGISFeatureLayer(subLayer.getGeometryType(), sr);
		for (Graphic graphic : subLayer.getGraphics())
			layer.addGraphic(graphic);
		layer.setName(subLayer.getName());
		layer.setVisible(visible);
		return layer;
	}
}
