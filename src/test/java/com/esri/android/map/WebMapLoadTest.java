/*
 * Loads web maps into a map view under Robolectric and checks the layers it adds. Loading runs
 * outside the test's thread, so each test idles the main looper in a loop until the expected
 * layers or status appear. idle fails the test once the ten-second deadline passes. Map status
 * changes reach mapStatus through the listener set in the instance initializer.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.WebMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** A web map's layers added to a map view. */
@RunWith(RobolectricTestRunner.class)
public class WebMapLoadTest {

	/**
	 * JUnit makes a new instance for each test, so the map, the statuses and the deadline are
	 * fresh every time.
	 */
	private final MapView map = new MapView(RuntimeEnvironment.getApplication());
	private final List<STATUS> mapStatus = new ArrayList<STATUS>();

	{
		map.setOnStatusChangedListener(new OnStatusChangedListener() {
			public void onStatusChanged(Object source, STATUS status) {
				// Only the map's own statuses are kept; statuses from layers are dropped.
				if (source == map)
					mapStatus.add(status);
			}
		});
	}

	@Test
	public void layersAreAddedBaseThenOperationalThenReference() throws Exception {
		String service = StandInServer.https() + "/gis/rest/services/LandRecords/MapServer";
		// The base map holds a reference layer listed first and an untitled base layer whose URL
		// ends in a slash. The operational layers are a KML layer, a hidden map service layer and
		// a one-feature collection.
		String json = "{\"operationalLayers\": ["
				+ "{\"layerType\": \"KML\", \"title\": \"Plots\", \"url\": \"" + StandInServer.http() + "/kml/parcels.kml\"},"
				+ "{\"title\": \"Parcels\", \"url\": \"" + service + "\", \"visibility\": false},"
				+ "{\"featureCollection\": {\"layers\": [{\"layerDefinition\": {\"name\": \"Beacons\", \"geometryType\": \"esriGeometryPoint\"},"
				+ "\"featureSet\": {\"features\": [{\"geometry\": {\"x\": 825120.4, \"y\": 1178310.7}, \"attributes\": {\"BEACON\": \"SC/KD 1042\"}}]}}]}}],"
				+ "\"baseMap\": {\"title\": \"Cadastral base\", \"baseMapLayers\": ["
				+ "{\"title\": \"Parcel labels\", \"url\": \"" + service + "\", \"isReference\": true},"
				+ "{\"title\": \"\", \"url\": \"" + service + "/\"}]}}";
		map.loadWebMap(WebMap.fromJson(JsonUtil.createParser(json), null), null);
		// Loops until all five layers have been added.
		while (map.getLayers().length < 5)
			idle();

		Layer[] layers = map.getLayers();
		// The untitled base layer takes the base map's title and comes first, although it is
		// listed second.
		assertEquals("Cadastral base", layers[0].getName());
		assertEquals("Plots", layers[1].getName());
		assertEquals("Parcels", layers[2].getName());
		// visibility false carries over to the layer.
		assertFalse(layers[2].isVisible());
		assertEquals("Beacons", layers[3].getName());
		// The collection's single feature gets graphic id 1.
		assertEquals("SC/KD 1042", ((ArcGISFeatureLayer) layers[3]).getGraphic(1).getAttributeValue("BEACON"));
		assertEquals(Geometry.Type.POINT, ((ArcGISFeatureLayer) layers[3]).getGeometryType());
		// The reference layer goes last, above the operational layers.
		assertEquals("Parcel labels", layers[4].getName());
		assertTrue(layers[0] instanceof ArcGISDynamicMapServiceLayer && layers[0].isFromWebMap());
		assertTrue(layers[1] instanceof KMLLayer);
		assertTrue(layers[4] instanceof ArcGISDynamicMapServiceLayer && layers[4].isFromWebMap());
		// The test passes only once the map, the KML layer and the reference layer finish
		// initializing before the deadline.
		while (!map.isLoaded() || !layers[1].isInitialized() || !layers[4].isInitialized())
			idle();
	}

	@Test
	public void aWebMapWithContentNoLayerIsMadeForGivesItsStatus() throws Exception {
		// the portal's web map: a WMTS base layer and features carried in the web map
		Portal portal = new Portal(StandInServer.https() + "/gis", null);
		// Takes the first item the portal finds for the id query.
		PortalItem item = (PortalItem) portal.findItems(new PortalQueryParams("id:parcels-map")).getResults().get(0);
		map.loadWebMap(WebMap.newInstance(item), null);
		// Waits for the first map status.
		while (mapStatus.isEmpty())
			idle();
		assertEquals(STATUS.WEBMAP_UNSUPPORTED_CONTENT, mapStatus.get(0));
		// No layer is added at all.
		assertEquals(0, map.getLayers().length);
	}

	/**
	 * Set when the instance is made, so the ten seconds count from the start of each test.
	 */
	private final long deadline = System.currentTimeMillis() + 10000;

	/** Runs the main looper's work; fails 10 s into the test. */
	private void idle() throws InterruptedException {
		// Checks the deadline before each round, so a load that never finishes fails the test
		// instead of hanging it.
		assertTrue("timed out", System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep lets the load move on between idles.
		Thread.sleep(20);
	}
}
