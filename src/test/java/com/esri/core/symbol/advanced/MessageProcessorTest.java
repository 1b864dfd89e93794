/*
 * Drives a message processor, taken from a fresh MIL2525C message group layer, through one
 * graphic's life. The graphic is created by an update, moved, given a new attribute, selected,
 * copied back into a message and removed. Each step goes through processMessage and is checked by
 * looking the graphic up by its message ID. The steps therefore depend on running in this order on
 * the same processor.
 */
package com.esri.core.symbol.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A message group layer's processor turns messages into graphics. */
@RunWith(RobolectricTestRunner.class)
public class MessageProcessorTest {

	private MessageProcessor processor;

	/**
	 * A new layer per test keeps one test's graphics out of the next.
	 */
	@Before
	public void createLayer() {
		processor = new MessageGroupLayer(SymbolDictionary.DictionaryType.MIL2525C).getMessageProcessor();
	}

	@Test
	public void processesUpdatesAndRemovesAGraphic() {
		assertTrue(Arrays.asList(processor.getMessageTypesSupported()).contains("position_report"));
		// A single control point gives a Point geometry, and with no spatial reference in the
		// message the graphic gets a _WKID of 4326.
		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("u1", "position_report",
				Arrays.asList(new Point(10, 20)), Collections.singletonMap("sic", "SFGPUCI----D---"))));
		Graphic graphic = processor.getGraphic("u1");
		assertEquals(new Point(10, 20), graphic.getGeometry());
		assertEquals("SFGPUCI----D---", graphic.getAttributeValue("sic"));
		assertEquals(4326, graphic.getAttributeValue("_WKID"));

		// Two points turn the geometry into a Polyline, and an empty attribute map leaves the
		// earlier sic in place.
		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("u1", "position_report",
				Arrays.asList(new Point(11, 21), new Point(12, 22)), Collections.emptyMap())));
		Polyline line = (Polyline) processor.getGraphic("u1").getGeometry();
		assertEquals(new Point(12, 22), line.getPoint(1));
		assertEquals("SFGPUCI----D---", processor.getGraphic("u1").getAttributeValue("sic"));

		assertTrue(processor.processMessage(MessageHelper.create2525CUpdateMessage("u1", "uniquedesignation", "1st")));
		assertEquals("1st", processor.getGraphic("u1").getAttributeValue("uniquedesignation"));
		assertTrue(processor.processMessage(MessageHelper.create2525CHighlightMessage("u1", "position_report", true)));
		assertEquals("select", processor.getGraphic("u1").getAttributeValue("_Action"));

		// The message rebuilt from the graphic writes its two vertices back as doubles, in the
		// same x,y;x,y form.
		Message copy = processor.createMessageFrom(processor.getGraphic("u1"));
		assertEquals("u1", copy.getID());
		assertEquals("11.0,21.0;12.0,22.0", copy.getProperty("_Control_Points"));

		assertTrue(processor.processMessage(MessageHelper.create2525CRemoveMessage("u1", "position_report")));
		assertNull(processor.getGraphic("u1"));
		// Removing an ID that is no longer there returns false.
		assertFalse(processor.processMessage(MessageHelper.create2525CRemoveMessage("u1", "position_report")));
	}
}
