/*
 * Fetches the Cadastral WMTS capabilities document from StandInServer over HTTP and HTTPS, in REST
 * and KVP modes. Both routes must parse into the same WMTSServiceInfo model, which the shared
 * assertCadastral check verifies. It also builds a WMTSServiceInfo straight from a web map's WMTS
 * base layer and cross-checks it against the capabilities fetched from that layer's URL. Smaller
 * tests cover a CRS84 tile matrix set, bounding boxes with no CRS, the BoundingBox CRS-name and
 * axis-order helpers, and the failure for a path that answers 404.
 */
package com.esri.core.ogc.wmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.ags.LOD;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.PortalItemTask;
import com.esri.core.internal.tasks.ags.PortalTaskInput;
import com.esri.core.internal.tasks.ogc.model.BoundingBox;
import com.esri.core.internal.tasks.ogc.wmts.WMTSServiceInfoParameters;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import server.StandInServer;

/** WMTS capabilities fetched from the stand-in into the model, and the model of a web map's WMTS layer. */
public class WMTSServiceInfoTest {

	/**
	 * Service path shared by every fetch; assertCadastral also joins it to the server root to
	 * predict the KVP and tile URLs that the document declares.
	 */
	private static final String WMTS = "/gis/rest/services/Cadastral/MapServer/WMTS";

	/**
	 * Sorts a copy so that a list whose order is not asserted can be compared with a fixed
	 * expected list, leaving the model's own list untouched.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	/**
	 * Collects identifiers in the order getTileMatrices returns them, so comparisons using it also
	 * check the order of the matrices, not just their presence.
	 */
	private static List<String> matrixIds(WMTSTileMatrixSet set) {
		List<String> ids = new ArrayList<String>();
		for (WMTSTileMatrix matrix : set.getTileMatrices())
			ids.add(matrix.getIdentifier());
		return ids;
	}

	private static void assertPoint(double x, double y, Point p) {
		// A tolerance of 1e-6 absorbs rounding in coordinates parsed from text.
		assertEquals(x, p.getX(), 1e-6);
		assertEquals(y, p.getY(), 1e-6);
	}

	private static void assertEnvelope(double xmin, double ymin, double xmax, double ymax, Envelope e) {
		assertEquals(xmin, e.getXMin(), 1e-6);
		assertEquals(ymin, e.getYMin(), 1e-6);
		assertEquals(xmax, e.getXMax(), 1e-6);
		assertEquals(ymax, e.getYMax(), 1e-6);
	}

	/** What both modes read from the same document. */
	private static void assertCadastral(String server, WMTSServiceInfo info) {
		assertEquals("Cadastral", info.getTitle());
		assertEquals("Cadastral sheets of Kaduna State as map tiles", info.getAbstract());
		assertEquals("1.0.0", info.getVersion());
		// The KVP tile request URL is the service path with a trailing question mark, ready for
		// query parameters to be appended.
		assertEquals(server + WMTS + "?", info.getKVPTileRequestURL());
		assertEquals(2, info.getLayerInfos().size());
		assertEquals(2, info.getTileMatrixSets().size());

		WMTSLayerInfo layer = info.getLayerInfo("Cadastral");
		assertEquals("Cadastral", layer.getIdentifier());
		assertEquals("Cadastral parcels", layer.getTitle());
		assertEquals("Parcel boundaries and plot numbers", layer.getAbstract());
		assertEquals(Arrays.asList("image/png", "image/jpeg"), layer.getFormats());
		// Style ids are sorted before comparing because their order is not asserted, while
		// getFormats is compared unsorted and so must keep the document order.
		assertEquals(Arrays.asList("boundaries", "default"), sorted(layer.getStyleIds()));
		assertEquals("default", layer.getDefaultStyle().getIdentifier());
		assertTrue(layer.getDefaultStyle().isDefault());
		assertEquals("Default", layer.getDefaultStyle().getTitle());
		assertEquals("Boundaries only", layer.getStyleById("boundaries").getTitle());
		assertFalse(layer.getStyleById("boundaries").isDefault());
		// The REST template keeps its placeholders in braces; only the server root differs between
		// the HTTP and HTTPS runs.
		assertEquals(server + WMTS + "/tile/1.0.0/Cadastral/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png",
				layer.getResourceUrlByTypeAndFormat("tile", "image/png").getTemplate());
		assertEquals("image/jpeg", layer.getResourceUrlByTypeAndFormat("tile", "image/jpeg").getFormat());
		assertEquals(2, layer.getResourceUrls().size());
		assertEquals(1, layer.getWgs84Extents().size());
		assertEquals(BoundingBox.WGS84_CRS, layer.getWgs84Extents().get(0).getCrs());
		assertEnvelope(7.375168, 10.460669, 7.473983, 10.593148, layer.getWgs84Extents().get(0).getEnvelope());
		// getExtentByWkid finds the projected box by the number after the EPSG: prefix of its CRS
		// name.
		assertEquals("EPSG:3857", layer.getExtentByWkid(3857).getCrs());
		assertEnvelope(821000, 1171000, 832000, 1186000, layer.getExtentByWkid(3857).getEnvelope());
		assertEquals(Arrays.asList("GoogleMapsCompatible", "WorldCRS84Quad"), sorted(layer.getTileMatrixSetIds()));
		WMTSTileMatrixSetLink link = layer.getTileMatrixSetLinkById("GoogleMapsCompatible");
		assertEquals(Arrays.asList("14", "15"), sorted(link.getTileMatrixIds()));
		// The limits match the WGS84 extent at level 14, where the world is 16384 tiles wide:
		// longitude 7.375168 gives column floor((7.375168 + 180) / 360 * 16384) = 8527, and
		// 7.473983 gives 8532.
		WMTSTileMatrixLimits limits = link.getTileMatrixLimitsById("14");
		assertEquals(7707, limits.getMinTileRow());
		assertEquals(7713, limits.getMaxTileRow());
		assertEquals(8527, limits.getMinTileCol());
		assertEquals(8532, limits.getMaxTileCol());

		WMTSTileMatrixSet set = info.getTileMatrixSet("GoogleMapsCompatible");
		assertEquals("GoogleMapsCompatible", set.getIdentifier());
		assertEquals("Google Maps compatible", set.getTitle());
		// The spatial reference id read from this document is 3857.
		assertEquals(3857, set.getSupportedCRS().getID());
		assertEnvelope(-20037508.342789, -20037508.342789, 20037508.342789, 20037508.342789, set.getExtent());
		assertEquals(Arrays.asList("14", "15", "16"), matrixIds(set));
		WMTSTileMatrix matrix = set.getTileMatrix("15");
		assertEquals(17061.83667079827, matrix.getScaleDenominator(), 1e-9);
		assertPoint(-20037508.342789, 20037508.342789, matrix.getTopLeftCorner());
		assertEquals(256, matrix.getTileWidth());
		assertEquals(256, matrix.getTileHeight());
		// Level 15 is 2^15 = 32768 tiles on each side, which with 256-pixel tiles spans the square
		// extent from the top-left corner.
		assertEquals(32768, matrix.getMatrixWidth());
		assertEquals(32768, matrix.getMatrixHeight());
	}

	@Test
	public void fetchesTheCapabilitiesOverRest() throws Exception {
		String url = StandInServer.http() + WMTS;
		WMTSServiceInfo info = WMTSServiceInfo.fetch(url);
		// fetch keeps the service URL exactly as it was given.
		assertEquals(url, info.getServiceUrl());
		assertCadastral(StandInServer.http(), info);
		// the document's own URL is taken as it is
		assertCadastral(StandInServer.http(), WMTSServiceInfo.fetch(url + "/1.0.0/WMTSCapabilities.xml"));
	}

	@Test
	public void fetchesTheCapabilitiesWithAKvpRequest() throws Exception {
		WMTSServiceInfoParameters params = new WMTSServiceInfoParameters();
		params.setServiceMode(WMTSServiceMode.KVP);
		// Comparing the map's string form checks the three KVP parameters and also the order in
		// which they are held.
		assertEquals("{SERVICE=WMTS, REQUEST=GetCapabilities, VERSION=1.0.0}", params.generateRequestParams().toString());

		String url = StandInServer.https() + WMTS;
		// The KVP fetch goes over HTTPS and must yield the same model as the REST fetch over HTTP.
		WMTSServiceInfo info = WMTSServiceInfo.fetch(url, null, WMTSServiceMode.KVP);
		assertEquals(url, info.getServiceUrl());
		assertCadastral(StandInServer.https(), info);
	}

	@Test
	public void buildsTheModelOfAWebMapsWmtsLayer() throws Exception {
		// No credentials are given, so the parcels-map item must be readable anonymously.
		Portal portal = new Portal(StandInServer.https() + "/gis", null);
		PortalItem item = new PortalItemTask(new PortalTaskInput(portal), portal.findSharingUrl(), "parcels-map", null)
				.getPortalItem();
		WebMapLayer layer = (WebMapLayer) WebMap.newInstance(item).getBaseMap().getBaseMapLayers().get(0);

		// Built from the layer's own settings rather than from a capabilities document, so there
		// is no service URL and only the one layer and tile matrix set the layer names.
		WMTSServiceInfo info = new WMTSServiceInfo(layer);
		assertNull(info.getServiceUrl());
		WMTSLayerInfo layerInfo = info.getLayerInfo("Cadastral");
		assertEquals(1, info.getLayerInfos().size());
		assertEquals("Cadastral", layerInfo.getIdentifier());
		assertEquals(info, layerInfo.getServiceInfo());
		assertEquals("default", layerInfo.getDefaultStyle().getIdentifier());
		assertEquals(Arrays.asList("GoogleMapsCompatible"), layerInfo.getTileMatrixSetIds());
		WMTSTileMatrixSet set = info.getTileMatrixSet("GoogleMapsCompatible");
		assertEquals("GoogleMapsCompatible", set.getIdentifier());
		// The set from the web map equals wkid 102100, unlike the id 3857 read from the
		// capabilities document.
		assertEquals(SpatialReference.create(102100), set.getSupportedCRS());
		// The set's extent is the layer's box, the same as the Cadastral layer's EPSG:3857
		// bounding box, not the world extent of the served set.
		assertEnvelope(821000, 1171000, 832000, 1186000, set.getExtent());
		assertEquals(Arrays.asList("14", "15", "16"), matrixIds(set));
		WMTSTileMatrix matrix = set.getTileMatrix("14");
		// A zero delta demands the scale exactly as the layer holds it.
		assertEquals(36111.909643, matrix.getScaleDenominator(), 0);
		assertPoint(-20037508.342787, 20037508.342787, matrix.getTopLeftCorner());
		assertEquals(256, matrix.getTileWidth());
		assertEquals(256, matrix.getTileHeight());

		// the layer's service is a real WMTS that has the layer and its tile matrix set
		WMTSServiceInfo served = WMTSServiceInfo.fetch(layer.getUrl());
		// Ties the two models together: both the layer id and the tile matrix set id stored on the
		// web map layer must resolve in the fetched capabilities.
		assertNotNull(served.getLayerInfo(layer.getWmtsLayerId()).getTileMatrixSetLinkById(layer.getWmtsTileMatrixSetId()));
		List<String> levels = new ArrayList<String>();
		for (LOD lod : layer.getTileInfo().getLODs())
			levels.add(lod.getLevelValue());
		// The LOD level values of the layer's tile info, in order, must equal the served set's
		// matrix identifiers.
		assertEquals(levels, matrixIds(served.getTileMatrixSet(layer.getWmtsTileMatrixSetId())));
	}

	@Test
	public void aCrs84TileMatrixSetIsRead() throws Exception {
		WMTSTileMatrixSet set = WMTSServiceInfo.fetch(StandInServer.http() + WMTS).getTileMatrixSet("WorldCRS84Quad");
		// WorldCRS84Quad is read as wkid 4326.
		assertEquals(SpatialReference.create(4326), set.getSupportedCRS());
		assertEquals(Arrays.asList("0", "1"), matrixIds(set));
		// CRS84 gives longitude first: the corner is not swapped
		assertPoint(-180, 90, set.getTileMatrix("0").getTopLeftCorner());
		// Level 0 is two tiles wide and one high, splitting 360 degrees of longitude and 180 of
		// latitude into square tiles.
		assertEquals(2, set.getTileMatrix("0").getMatrixWidth());
		assertEquals(1, set.getTileMatrix("0").getMatrixHeight());
		assertEquals(279541132.0143588, set.getTileMatrix("0").getScaleDenominator(), 1e-6);
	}

	@Test
	public void boundingBoxesWithoutCrsAreRead() throws Exception {
		WMTSServiceInfo info = WMTSServiceInfo.fetch(StandInServer.http() + WMTS);
		// A bounding box with no CRS keeps an empty CRS string and is found under wkid 0, the same
		// value toWkid gives for an empty or null name.
		BoundingBox beacons = info.getLayerInfo("Beacons").getExtentByWkid(0);
		assertEquals("", beacons.getCrs());
		assertEnvelope(824800, 1176000, 827100, 1179000, beacons.getEnvelope());
		// The set's extent comes out as the whole globe in longitude-latitude order.
		assertEnvelope(-180, -90, 180, 90, info.getTileMatrixSet("WorldCRS84Quad").getExtent());
	}

	@Test
	public void crsNamesAndAxisOrder() {
		// toWkid takes the number after the EPSG: prefix and returns 0 rather than failing for an
		// empty or null name.
		assertEquals(3857, BoundingBox.toWkid("EPSG:3857"));
		assertEquals(0, BoundingBox.toWkid(""));
		assertEquals(0, BoundingBox.toWkid(null));
		// Wkid 102100 is written as EPSG:3857, and the version argument may be null.
		assertEquals("EPSG:3857", BoundingBox.toCrs(SpatialReference.create(102100), null));
		assertEquals("EPSG:4326", BoundingBox.toCrs(SpatialReference.create(4326), "1.3.0"));
		// Latitude-first order holds only for version 1.3.0 together with WGS84_CRS; an older
		// version, a projected CRS or an empty CRS all keep longitude first.
		assertTrue(BoundingBox.isLatLonAxisOrder("1.3.0", BoundingBox.WGS84_CRS));
		assertFalse(BoundingBox.isLatLonAxisOrder("1.1.1", BoundingBox.WGS84_CRS));
		assertFalse(BoundingBox.isLatLonAxisOrder("1.3.0", "EPSG:3857"));
		assertFalse(BoundingBox.isLatLonAxisOrder("1.3.0", ""));
	}

	@Test
	public void aMissingServiceFails() throws Exception {
		try {
			// The sub-path does not exist on the server, so fetch must throw.
			WMTSServiceInfo.fetch(StandInServer.http() + WMTS + "/Nowhere");
			fail();
		} catch (Exception e) {
			// Any exception type is accepted; String.valueOf turns a null message into text, so
			// the check fails with a message instead of a NullPointerException.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("404"));
		}
	}
}
