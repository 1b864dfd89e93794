/*
 * Checks a locator opened on a local file of Zaria's addresses. It covers finding by single-line
 * text, geocoding address fields into another spatial reference, finding the address near a point,
 * describing the locator, and refusing what it cannot do. Before each test the Zaria.json resource
 * is copied into a temporary Zaria.loc, so the locator file holds JSON and every test starts from
 * the same content. The locator is disposed after each test.
 */
package com.esri.core.tasks.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A local locator over a locator file of Zaria's addresses (engine stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LocalLocatorTest {

	private static final SpatialReference WGS84 = SpatialReference.create(4326);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file;
	private Locator locator;

	@Before
	public void openLocator() throws Exception {
		file = folder.newFile("Zaria.loc");
		// try-with-resources closes the resource stream; REPLACE_EXISTING is needed because
		// newFile has already created the empty target.
		try (InputStream in = getClass().getResourceAsStream("Zaria.json")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		locator = Locator.createLocalLocator(file.getPath());
	}

	@After
	public void disposeLocator() {
		locator.dispose();
	}

	@Test
	public void findsAnAddressFromItsFile() throws Exception {
		// An exact address scores 100 and comes back in WGS84, with its neighborhood among the
		// attributes.
		List<LocatorGeocodeResult> found = locator.find(new LocatorFindParameters("14 Kano Road, Zaria"));
		assertEquals(1, found.size());
		LocatorGeocodeResult result = found.get(0);
		assertEquals("14 Kano Road, Sabon Gari, Zaria", result.getAddress());
		assertEquals(100, result.getScore(), 0);
		assertEquals(7.7199, result.getLocation().getX(), 1e-9);
		assertEquals(11.1105, result.getLocation().getY(), 1e-9);
		assertEquals("Sabon Gari", result.getAttributes().get("Neighborhood"));
		assertEquals(WGS84, result.getSpatialreference());

		// by its fields, in Web Mercator
		Map<String, String> address = new LinkedHashMap<String, String>();
		address.put("Address", "3 Sokoto Road");
		address.put("City", "Zaria");
		SpatialReference webMercator = SpatialReference.create(102100);
		// Only the listed output field, City, is returned, so the attributes hold one entry. The
		// location is projected into Web Mercator and compared with the projected expected point
		// within 1e-6.
		result = locator.geocode(address, Arrays.asList("City"), webMercator).get(0);
		Point expected = (Point) GeometryEngine.project(new Point(7.6502, 11.1523), WGS84, webMercator);
		assertEquals(expected.getX(), result.getLocation().getX(), 1e-6);
		assertEquals(expected.getY(), result.getLocation().getY(), 1e-6);
		assertEquals("Zaria", result.getAttributes().get("City"));
		assertEquals(1, result.getAttributes().size());

		// the address near a point, as Locator.findAddress asks for it
		final AtomicReference<Object> told = new AtomicReference<Object>();
		// findAddress takes latitude before longitude: 11.1106 is the y and 7.7200 the x of a
		// point beside 14 Kano Road. The future's result must be the same object the callback
		// received.
		LocatorReverseGeocodeResult near = (LocatorReverseGeocodeResult) Locator.findAddress(11.1106, 7.7200, locator,
				new CallbackListener<LocatorReverseGeocodeResult>() {
					public void onCallback(LocatorReverseGeocodeResult result) {
						told.set(result);
					}

					public void onError(Throwable e) {
						told.set(e);
					}
				}).get();
		assertEquals(near, told.get());
		assertEquals("14 Kano Road, Sabon Gari, Zaria", near.getAddressFields().get("Match_addr"));

		LocatorServiceInfo info = locator.getInfo();
		assertEquals("Street addresses of Zaria", info.getServiceDescription());
		assertEquals("SingleLine", info.getSingleLineAddressField().getName());
		// Of the three address fields, the third is the required one.
		assertEquals(3, info.getAddressFields().size());
		assertTrue(info.getAddressFields().get(2).isRequired());
		assertEquals(5, info.getCandidateFields().size());
		assertEquals(WGS84, info.getSpatialReference());
		// For a local locator getUrl gives the file path, with or without explicit settings.
		assertEquals(file.getPath(), locator.getUrl());
		assertEquals(file.getPath(), Locator.createLocalLocator(file.getPath(), new LocatorSettings()).getUrl());

		// a locator file with no single line field
		ObjectMapper mapper = new ObjectMapper();
		// Because the locator file is plain JSON it can be edited in place; an empty
		// singleLineAddressField array leaves a newly opened locator with no single-line field.
		// The next test gets a fresh copy from @Before.
		ObjectNode json = (ObjectNode) mapper.readTree(file);
		json.putArray("singleLineAddressField");
		mapper.writeValue(file, json);
		assertNull(Locator.createLocalLocator(file.getPath()).getInfo().getSingleLineAddressField());
	}

	@Test
	public void refusesEmptyTextAndFindsNothingUnknown() throws Exception {
		try {
			// Empty single-line text is refused with REQUIRED_FIELD_MISSING.
			locator.find(new LocatorFindParameters(""));
			fail();
		} catch (GeocodeException e) {
			assertEquals(Reason.REQUIRED_FIELD_MISSING, e.getReason());
		}
		try {
			// This point lies in Kaduna, away from every Zaria address, so nothing lies within the
			// distance 100.
			locator.reverseGeocode(new Point(7.4388, 10.5264), 100);
			fail();
		} catch (GeocodeException e) {
			assertEquals("Unable to find address for the specified location.", e.getMessage());
		}
		try {
			// A local locator refuses suggestions with this message.
			locator.suggest(new LocatorSuggestionParameters("14 Kano"));
			fail();
		} catch (GeocodeException e) {
			assertEquals("Suggestions are not supported for offline locators.", e.getMessage());
		}
	}
}
