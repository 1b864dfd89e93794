/*
 * Parses web map JSON fragments: a FeatureCollection holding a field it does not know and layers
 * with and without showLegend, and a malformed base map, which must fail with PortalException.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.util.JsonUtil;

import org.codehaus.jackson.JsonParser;

import org.junit.Test;

/** The pieces of web map JSON, and the licence information of a portal. */
public class WebMapJsonTest {

	@Test
	public void fieldsAFeatureCollectionDoesNotKnowAreSkipped() throws Exception {
		// The unknown properties object is skipped, and the second layer, which has no showLegend,
		// reads as false.
		FeatureCollection collection = FeatureCollection.fromJson(JsonUtil.createParser(
				"{\"properties\":{\"source\":{\"name\":\"survey\"}},\"layers\":[{\"showLegend\":true},{}],\"showLegend\":false}"));
		assertEquals(2, collection.getLayers().size());
		assertFalse(collection.isShowLegend());
		assertTrue(((WebMapSubLayer) collection.getLayers().get(0)).isShowLegend());
		assertFalse(((WebMapSubLayer) collection.getLayers().get(1)).isShowLegend());
		try {
			JsonParser broken = JsonUtil.createParser("{\"baseMapLayers\":[{\"title\": }]}");
			// Moves the parser onto the opening brace before BaseMap.fromJson; the missing value
			// after title must raise PortalException, and reaching the end of the method fails the
			// test.
			broken.nextToken();
			BaseMap.fromJson(broken);
		} catch (PortalException e) {
			return;
		}
		throw new AssertionError("a broken base map was read");
	}
}
