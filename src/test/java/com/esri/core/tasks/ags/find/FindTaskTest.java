/*
 * Runs the find task against the land-records map service served by StandInServer and checks the
 * results it returns. Search text matches inside text fields regardless of case, unless contains
 * search is turned off. Search fields and layer definitions narrow the match. Returned geometry
 * follows the output spatial reference, or is left out when geometry is not asked for.
 */
package com.esri.core.tasks.ags.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import server.StandInServer;

/** The find task against the stand-in's land-records map service. */
public class FindTaskTest {

	private static final String MAP = StandInServer.http() + "/gis/rest/services/LandRecords/MapServer";

	@Test
	public void findsAValueInTheTextFields() throws Exception {
		// Lower-case text still matches the upper-case owner name, found within the OWNER_NAME
		// field of layer 1.
		FindParameters params = new FindParameters("okafor", new int[] { 1 });
		// Asking for 4326 brings the polygon back in degrees, which the envelope check below
		// relies on.
		params.setOutputSpatialRef(SpatialReference.create(4326));
		List results = new FindTask(MAP).execute(params);
		assertEquals(1, results.size());
		FindResult result = (FindResult) results.get(0);
		assertEquals(1, result.getLayerId());
		assertEquals("Parcels", result.getLayerName());
		assertEquals("PARCEL_NO", result.getDisplayFieldName());
		assertEquals("OWNER_NAME", result.getFoundFieldName());
		assertEquals("EMEKA OKAFOR", result.getValue());
		assertEquals("KD/2002", result.getAttributes().get("PARCEL_NO"));
		assertEquals(Geometry.Type.POLYGON, result.getGeometryType());
		Envelope box = new Envelope();
		result.getGeometry().queryEnvelope(box);
		// Kaduna, in degrees
		assertTrue(box.getXMin() > 7 && box.getXMax() < 8 && box.getYMin() > 10 && box.getYMax() < 11);
	}

	@Test
	public void wholeValuesFieldsLayerDefinitionsAndNoGeometry() throws Exception {
		FindParameters params = new FindParameters("kd/1001", new int[] { 0, 1 });
		// With the default contains search, both layers give 9 hits; matching only whole values
		// cuts them to 5.
		assertEquals(9, new FindTask(MAP).execute(params).size());
		params.setContainsSearchText(false);
		params.setReturnGeometry(false);
		List results = new FindTask(MAP, null).execute(params);
		// the parcel and its four beacons, by their PARCEL_NO
		assertEquals(5, results.size());
		for (Object result : results) {
			assertEquals("PARCEL_NO", ((FindResult) result).getFoundFieldName());
			assertNull(((FindResult) result).getGeometry());
		}
		params = new FindParameters("KD", new int[] { 1 });
		params.setSearchFields(new String[] { "PARCEL_NO" });
		// The layer definition keeps only layer 1's features with STATUS 'P', so of the parcels
		// whose PARCEL_NO contains KD, only KD/3003 is left.
		params.setLayerDefs(Collections.singletonMap(1, "STATUS = 'P'"));
		results = new FindTask(MAP).execute(params);
		assertEquals(1, results.size());
		assertEquals("KD/3003", ((FindResult) results.get(0)).getValue());
	}
}
