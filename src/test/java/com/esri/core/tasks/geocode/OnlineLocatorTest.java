/*
 * Checks an online locator against the Kaduna geocode service served by StandInServer. It covers
 * finding single-line text, geocoding address fields, reverse geocoding, suggesting and finding a
 * suggestion, batch geocoding, and how failures reach the caller. When given a null locator,
 * findLocation and findAddress use the locator.url system property, which pointAtStandIn sets once
 * for the class. Told records each result or error in arrival order, so a test can check both what
 * the future returned and that exactly one callback was made.
 */
package com.esri.core.tasks.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import server.StandInServer;

/** An online locator against the stand-in's Kaduna geocode service. */
public class OnlineLocatorTest {

	private static final SpatialReference WGS84 = SpatialReference.create(4326);
	private static final SpatialReference WEB_MERCATOR = SpatialReference.create(102100);

	private static String url;

	/**
	 * Runs once before all tests; every call that passes a null locator depends on this property.
	 */
	@BeforeClass
	public static void pointAtStandIn() {
		url = StandInServer.http() + "/gis/rest/services/Kaduna/GeocodeServer";
		System.setProperty("locator.url", url);
	}

	/** Records what a callback was told. */
	private static final class Told<T> implements CallbackListener<T> {
		/**
		 * Results and errors share one list, so a test can check that only one kind arrived, and
		 * only once.
		 */
		final List<Object> told = new ArrayList<Object>();

		@Override
		public void onCallback(T result) {
			told.add(result);
		}

		@Override
		public void onError(Throwable e) {
			told.add(e);
		}
	}

	private static void assertPoint(double x, double y, Point p) {
		// Coordinates are compared within 1e-6, which is close enough for projected values.
		assertEquals(x, p.getX(), 1e-6);
		assertEquals(y, p.getY(), 1e-6);
	}

	@Test
	public void findsAnAddressWithTheDefaultLocator() throws Exception {
		Told<List<LocatorGeocodeResult>> callback = new Told<List<LocatorGeocodeResult>>();
		// A null locator makes findLocation use the locator.url property, and the future's value
		// must be the one object the callback was given.
		List<?> found = (List<?>) Locator.findLocation("12 Ahmadu Bello Way, Kaduna", null, callback).get();
		assertEquals(Collections.singletonList(found), callback.told);
		assertEquals(2, found.size());
		LocatorGeocodeResult best = (LocatorGeocodeResult) found.get(0);
		assertEquals("12 Ahmadu Bello Way, Kaduna Central, Kaduna", best.getAddress());
		assertEquals(100, best.getScore(), 0);
		assertPoint(7.4388, 10.5264, best.getLocation());
		assertEquals(WGS84, best.getSpatialreference());
		// A candidate's extent contains its own location.
		assertTrue(best.getExtent().contains(best.getLocation()));
		// another number on the same street holds four of the five words
		assertEquals("30 Ahmadu Bello Way, Kaduna Central, Kaduna", ((LocatorGeocodeResult) found.get(1)).getAddress());
		assertEquals(80, ((LocatorGeocodeResult) found.get(1)).getScore(), 0);
	}

	@Test
	public void withoutAServiceUrlTheCallbackIsToldOfTheError() throws Exception {
		// With the property cleared there is no service to call: the future gives null and the
		// callback gets an IllegalStateException. The finally block restores the property so that
		// other tests, which run in no fixed order, still find the service.
		System.clearProperty("locator.url");
		try {
			Told<List<LocatorGeocodeResult>> callback = new Told<List<LocatorGeocodeResult>>();
			assertNull(Locator.findLocation("12 Ahmadu Bello Way, Kaduna", null, callback).get());
			assertTrue(callback.told.get(0) instanceof IllegalStateException);
		} finally {
			System.setProperty("locator.url", url);
		}
	}

	@Test
	public void geocodesAddressFieldsAndDescribesTheService() throws Exception {
		Locator locator = Locator.createOnlineLocator(url);
		Map<String, String> address = new LinkedHashMap<String, String>();
		address.put("Address", "22 Constitution Road");
		address.put("City", "Kaduna");
		// Neighborhood is the only requested output field and Web Mercator the output reference,
		// so the location is compared with the projected expected point and the reference ID is
		// 102100.
		List<LocatorGeocodeResult> candidates = locator.geocode(address, Arrays.asList("Neighborhood"), WEB_MERCATOR);
		assertEquals(1, candidates.size());
		LocatorGeocodeResult candidate = candidates.get(0);
		assertEquals("22 Constitution Road, Kaduna Central, Kaduna", candidate.getAddress());
		assertEquals("Kaduna Central", candidate.getAttributes().get("Neighborhood"));
		assertEquals(100, candidate.getScore(), 0);
		Point expected = (Point) GeometryEngine.project(new Point(7.4328, 10.5201), WGS84, WEB_MERCATOR);
		assertPoint(expected.getX(), expected.getY(), candidate.getLocation());
		assertEquals(102100, candidate.getSpatialreference().getID());

		LocatorServiceInfo info = locator.getInfo();
		assertEquals("Street addresses of Kaduna", info.getServiceDescription());
		assertEquals("SingleLine", info.getSingleLineAddressField().getName());
		// Address fields keep the service's order.
		assertEquals(Arrays.asList("Address", "Neighborhood", "City"), names(info.getAddressFields()));
		assertEquals("esriFieldTypeDouble", info.getCandidateFields().get(0).getType());
		assertEquals(3, info.getIntersectionCandidateFields().size());
		assertEquals(WGS84, info.getSpatialReference());
		assertEquals(url, locator.getUrl());
	}

	@Test
	public void reverseGeocodesAPoint() throws Exception {
		Told<LocatorReverseGeocodeResult> callback = new Told<LocatorReverseGeocodeResult>();
		// findAddress takes latitude first: 10.5265 is the y and 7.4389 the x, just off 12 Ahmadu
		// Bello Way. That address's own point, 7.4388, 10.5264, comes back as the location.
		LocatorReverseGeocodeResult near = (LocatorReverseGeocodeResult) Locator.findAddress(10.5265, 7.4389, null,
				callback).get();
		assertEquals(Collections.singletonList(near), callback.told);
		assertEquals("12 Ahmadu Bello Way, Kaduna Central, Kaduna", near.getAddressFields().get("Match_addr"));
		assertEquals("Kaduna", near.getAddressFields().get("City"));
		assertPoint(7.4388, 10.5264, near.getLocation());
		assertEquals(WGS84, near.getSpatialReference());
	}

	@Test
	public void suggestsAndFindsTheSuggestion() throws Exception {
		Locator locator = Locator.createOnlineLocator(url);
		// Suggestion matching works on a prefix and ignores case. "Ahmadu Bel" matches both Ahmadu
		// Bello Way addresses, while "30 ahma" matches only number 30.
		assertEquals(2, locator.suggest(new LocatorSuggestionParameters("Ahmadu Bel")).size());
		List<LocatorSuggestionResult> suggestions = locator.suggest(new LocatorSuggestionParameters("30 ahma"));
		assertEquals(1, suggestions.size());
		LocatorSuggestionResult suggestion = suggestions.get(0);
		assertEquals("30 Ahmadu Bello Way, Kaduna Central, Kaduna", suggestion.getText());
		assertEquals(false, suggestion.isCollection());

		// Finding a suggestion with at most 1 result and Addr_type as the output field returns the
		// address the suggestion named. With a null output reference the location still comes back
		// in degrees.
		List<LocatorGeocodeResult> found = locator.find(suggestion, 1, Arrays.asList("Addr_type"), null);
		assertEquals(1, found.size());
		assertEquals(suggestion.getText(), found.get(0).getAddress());
		assertEquals("PointAddress", found.get(0).getAttributes().get("Addr_type"));
		assertPoint(7.4419, 10.5198, found.get(0).getLocation());
	}

	@Test
	public void batchGeocodesEachAddress() throws Exception {
		// The three records cover the three ways a batch can go: single-line text, address fields
		// with an OBJECTID, and an address outside Kaduna.
		Map<String, String> first = Collections.singletonMap("SingleLine", "5 Independence Way, Kaduna");
		Map<String, String> second = new HashMap<String, String>();
		second.put("OBJECTID", "7");
		second.put("Address", "18 Kachia Road");
		second.put("City", "Kaduna");
		Map<String, String> third = new HashMap<String, String>();
		third.put("Address", "1 Marina Street");
		third.put("City", "Lagos");
		Told<BatchGeocodeResult> callback = new Told<BatchGeocodeResult>();
		BatchGeocodeResult result = (BatchGeocodeResult) Locator.createOnlineLocator(url)
				.batchGeocode(Arrays.asList(first, second, third), WGS84, callback).get();
		assertEquals(Collections.singletonList(result), callback.told);
		List<LocatorGeocodeResult> locations = result.getLocations();
		assertEquals(3, locations.size());
		assertEquals("5 Independence Way, Kaduna Central, Kaduna", locations.get(0).getAddress());
		// Results keep the records' order. Records without an OBJECTID get ResultIDs numbered from
		// 0 in turn, so the first gets 0 and the third 1, while the second keeps its own 7.
		assertEquals("0", locations.get(0).getAttributes().get("ResultID"));
		assertEquals("M", locations.get(0).getAttributes().get("Status"));
		assertPoint(7.4451, 10.5309, locations.get(0).getLocation());
		assertEquals("18 Kachia Road, Barnawa, Kaduna", locations.get(1).getAddress());
		assertEquals("7", locations.get(1).getAttributes().get("ResultID"));
		assertEquals("Barnawa", locations.get(1).getAttributes().get("Neighborhood"));
		assertEquals("1", locations.get(2).getAttributes().get("ResultID"));
		// The Lagos address is unmatched, with status U, an empty location and a score of 0, yet
		// it still keeps its place in the list.
		assertEquals("U", locations.get(2).getAttributes().get("Status"));
		assertTrue(locations.get(2).getLocation().isEmpty());
		assertEquals(0, locations.get(2).getScore(), 0);
		assertEquals(WGS84, result.getSpatialReference());
	}

	@Test
	public void reverseGeocodingFarFromEveryAddressFails() throws Exception {
		Locator locator = Locator.createOnlineLocator(url);
		try {
			// A point in Lagos is far from every Kaduna address, so the call fails with
			// ADDRESS_NOT_FOUND and carries the service's message as the cause.
			locator.reverseGeocode(new Point(3.3792, 6.5244), 100, WGS84, WGS84);
			fail();
		} catch (GeocodeException e) {
			assertEquals(Reason.ADDRESS_NOT_FOUND, e.getReason());
			assertTrue(e.getCause().getMessage().contains("Unable to find address for the specified location."));
		}
		Told<LocatorReverseGeocodeResult> callback = new Told<LocatorReverseGeocodeResult>();
		// Through findAddress, again latitude first, the same failure gives a null future and
		// reaches the callback as a GeocodeException.
		assertNull(Locator.findAddress(6.5244, 3.3792, locator, callback).get());
		assertEquals(Reason.ADDRESS_NOT_FOUND, ((GeocodeException) callback.told.get(0)).getReason());
	}

	@Test
	public void serviceErrorsGoToOnErrorOnly() throws Exception {
		Locator locator = Locator.createOnlineLocator(url);
		// the stand-in cannot project to this state plane reference
		LocatorGeocodeParameters parameters = new LocatorGeocodeParameters();
		parameters.setAddressFields(Collections.singletonMap("SingleLine", "7 Zaria Road, Kaduna"));
		parameters.setOutSR(SpatialReference.create(2263));
		Told<List<LocatorGeocodeResult>> callback = new Told<List<LocatorGeocodeResult>>();
		// The service answers 400 and the error reaches onError alone: the future gives null and
		// the callback list holds just that exception, with no result.
		assertNull(locator.geocode(parameters, callback).get());
		assertEquals(1, callback.told.size());
		assertEquals(400, ((EsriServiceException) callback.told.get(0)).getCode());

		LocatorSuggestionResult suggestion = locator.suggest(new LocatorSuggestionParameters("30 ahma")).get(0);
		callback = new Told<List<LocatorGeocodeResult>>();
		// Finding a suggestion into the same reference fails the same way, with a single callback.
		assertNull(locator.find(suggestion, 1, null, SpatialReference.create(2263), callback).get());
		assertEquals(1, callback.told.size());
		Told<List<LocatorSuggestionResult>> suggested = new Told<List<LocatorSuggestionResult>>();
		// Blank suggestion text is also answered with 400, delivered once.
		assertNull(locator.suggest(new LocatorSuggestionParameters(" "), suggested).get());
		assertEquals(400, ((EsriServiceException) suggested.told.get(0)).getCode());
		assertEquals(1, suggested.told.size());
	}

	/**
	 * Collects field names in order, for comparison with expected lists.
	 */
	private static List<String> names(List<LocatorFieldInfo> fields) {
		List<String> names = new ArrayList<String>();
		for (LocatorFieldInfo field : fields)
			names.add(field.getName());
		return names;
	}
}
