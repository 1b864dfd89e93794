/*
 * Checks the messages MessageHelper builds for the 2525C symbol set, reading each back by property
 * name. Highlight, remove and update messages carry their type and action. Update messages also
 * carry control points, attributes and a spatial reference, given either as a WKID or as WKT.
 */
package com.esri.core.symbol.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.core.geometry.Point;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messages MessageHelper builds. */
@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

	@Test
	public void buildsHighlightRemoveAndUpdateMessages() {
		Message select = MessageHelper.create2525CHighlightMessage("u1", "position_report", true);
		assertEquals("u1", select.getID());
		assertEquals("position_report", select.getProperty("_type"));
		// MESSAGE_ACTION_PROPERTY_NAME is the same "_Action" key that the checks below read
		// directly.
		assertEquals("select", select.getProperty(MessageHelper.MESSAGE_ACTION_PROPERTY_NAME));
		assertEquals("un-select", MessageHelper.create2525CHighlightMessage("u1", "position_report", false)
				.getProperty("_Action"));
		assertEquals("remove", MessageHelper.create2525CRemoveMessage("u1", "position_report").getProperty("_Action"));

		// Control points are joined as x,y pairs separated by semicolons, each coordinate written
		// as a double, so 2 becomes 2.0. The sic attribute is read back under SIC.
		Message update = MessageHelper.create2525CUpdateMessage("u1", "position_report",
				Arrays.asList(new Point(1.5, 2), new Point(3, 4)), Collections.singletonMap("sic", "SFGPUCI----D---"), 3857);
		assertEquals("update", update.getProperty("_Action"));
		assertEquals("1.5,2.0;3.0,4.0", update.getProperty("_Control_Points"));
		assertEquals("SFGPUCI----D---", update.getProperty("SIC"));
		assertEquals(3857, update.getProperty("_WKID"));

		// The WKT overload sets _WKT and leaves _WKID unset.
		Message wkt = MessageHelper.create2525CUpdateMessage("u1", "position_report",
				Arrays.asList(new Point(1, 2)), Collections.emptyMap(), "GEOGCS[\"GCS_WGS_1984\"]");
		assertEquals("GEOGCS[\"GCS_WGS_1984\"]", wkt.getProperty("_WKT"));
		assertNull(wkt.getProperty("_WKID"));

		// The three-argument update sets one named property and no action.
		Message attribute = MessageHelper.create2525CUpdateMessage("u1", "uniquedesignation", "1st");
		assertEquals("1st", attribute.getProperty("uniquedesignation"));
		assertNull(attribute.getProperty("_Action"));
	}
}
