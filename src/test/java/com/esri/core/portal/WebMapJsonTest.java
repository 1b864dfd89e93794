package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.util.JsonUtil;

import java.io.InputStream;
import java.util.List;

import org.codehaus.jackson.JsonParser;

import org.junit.Test;

/** Job S5: the pieces of web map JSON, and the licence information of a portal. */
public class WebMapJsonTest {

	@Test
	public void aWebMapsBaseMapAndFeatureCollection() throws Exception {
		InputStream in = WebMapJsonTest.class.getResourceAsStream("/server/data/portal/parcels-webmap.json");
		WebMap webMap = WebMap.fromJson(JsonUtil.createParser(in), null);
		in.close();

		BaseMap baseMap = webMap.getBaseMap();
		List<WebMapLayer> base = baseMap.getBaseMapLayers();
		assertEquals(2, base.size());
		// a blank title takes the base map's
		assertEquals("Cadastral base", base.get(0).getTitle());
		assertTrue(base.get(0).mIsBaseLayer);
		assertFalse(base.get(0).isReference());
		assertEquals("Cadastral", base.get(0).getWmtsLayerId());
		assertEquals("GoogleMapsCompatible", base.get(0).getWmtsTileMatrixSetId());
		assertEquals(821000, base.get(0).getExtent().getXMin(), 0);
		assertEquals(3, base.get(0).getTileInfo().getLODs().size());
		assertEquals("Parcel labels", base.get(1).getTitle());
		assertTrue(base.get(1).isReference());

		WebMapLayer beacons = webMap.getOperationalLayers().get(1);
		assertFalse(beacons.mIsBaseLayer);
		assertNull(beacons.getUrl());
		FeatureCollection collection = beacons.getFeatureCollection();
		assertTrue(collection.isShowLegend());
		// the first layer takes the collection's setting, the second has its own
		assertTrue(((WebMapSubLayer) collection.getLayers().get(0)).isShowLegend());
		assertFalse(((WebMapSubLayer) collection.getLayers().get(1)).isShowLegend());
	}

	@Test
	public void fieldsAFeatureCollectionDoesNotKnowAreSkipped() throws Exception {
		FeatureCollection collection = FeatureCollection.fromJson(JsonUtil.createParser(
				"{\"properties\":{\"source\":{\"name\":\"survey\"}},\"layers\":[{\"showLegend\":true},{}],\"showLegend\":false}"));
		assertEquals(2, collection.getLayers().size());
		assertFalse(collection.isShowLegend());
		assertTrue(((WebMapSubLayer) collection.getLayers().get(0)).isShowLegend());
		assertFalse(((WebMapSubLayer) collection.getLayers().get(1)).isShowLegend());
		try {
			JsonParser broken = JsonUtil.createParser("{\"baseMapLayers\":[{\"title\": }]}");
			broken.nextToken();
			BaseMap.fromJson(broken);
		} catch (PortalException e) {
			return;
		}
		throw new AssertionError("a broken base map was read");
	}

	@Test
	public void foldersAndAccess() throws Exception {
		PortalFolder folder = PortalFolder.fromJson(JsonUtil.createParser(
				"{\"id\":\"deeds\",\"title\":\"Deeds\",\"username\":\"registrar\",\"created\":1451779200000,\"items\":[]}"));
		assertEquals(new PortalFolder("deeds", "Deeds", "registrar", 1451779200000L), folder);
		assertNull(PortalFolder.fromJson(JsonUtil.createParser("[]")));
		assertEquals(PortalAccess.ORGANIZATION, PortalAccess.fromValue("org", false));
		assertNull(PortalAccess.fromValue("Organization", false));
		assertEquals(PortalAccess.ORGANIZATION, PortalAccess.fromValue("Organization", true));
	}

	@Test
	public void theLicenceSourceIssuesNoLicence() throws Exception {
		PortalInfo info = PortalInfo.fromJson(JsonUtil.createParser("{\"name\":\"Land Records Portal\",\"allSSL\":true,"
				+ "\"subscriptionInfo\":{\"state\":\"active\",\"expDate\":1798761600000}}"), null);
		assertTrue(info.isActive());
		assertTrue(info.httpsOnly);
		assertEquals("Invalid", info.getLicenseInfo().toJson());
		assertEquals("Invalid", LicenseInfo.fromJson("").toJson());
		// a licence string given from elsewhere is kept as it is
		assertEquals("{\"licensed\":false}", LicenseInfo.fromJson("{\"licensed\":false}").toJson());
	}
}
