/*
 * Stand-in for the native local locator engine behind LocalLocator (a Robolectric shadow of its
 * natives). A locator file here is a gazetteer of the stand-in geocode server's kind (as
 * Zaria.json beside this file), searched by server.GeocodeRoutes.Gazetteer: geocoding scores the
 * addresses by the words of the text or the address fields, reverse geocoding gives the nearest
 * address within the tolerance in meters, and the field lists, spatial reference and description
 * come from the file.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import server.GeocodeRoutes.Candidate;
import server.GeocodeRoutes.Gazetteer;

@DoNotInstrument
@Implements(LocalLocator.class)
public class ShadowLocalLocator {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final AtomicLong lastHandle = new AtomicLong();

	private static final Map<Long, Gazetteer> locators = new ConcurrentHashMap<Long, Gazetteer>();

	/**
	 * This stub uses only the file path and ignores hasSettings, cacheRelations,
	 * excludeRedundantRelations, preloadDictionaries and memoryLimit. A file that can't be read
	 * fails as a GeocodeException.
	 */
	@Implementation
	protected long createNativeLocator(String locatorFilePath, boolean hasSettings, boolean cacheRelations,
			boolean excludeRedundantRelations, boolean preloadDictionaries, long memoryLimit) {
		try (InputStream in = new FileInputStream(locatorFilePath)) {
			long handle = lastHandle.incrementAndGet();
			locators.put(handle, new Gazetteer(MAPPER.readTree(in)));
			return handle;
		} catch (IOException e) {
			throw new GeocodeException("Unable to open the locator " + locatorFilePath + ": " + e);
		}
	}

	/**
	 * This stub ignores useAllInputFields and returnRDTranslogInFO.
	 */
	@Implementation
	protected LocatorGeocodeResult[] geocode(long nativePtr, boolean singleLine, String[] addressFieldPairs,
			boolean useAllInputFields, boolean returnRDTranslogInFO, String[] outFields, byte[] geometryBuffer,
			String srWkid, int maxLocations) {
		Gazetteer locator = locators.get(nativePtr);
		if (locator == null)
			return null;
		StringBuilder text = new StringBuilder(singleLine ? addressFieldPairs[0] : "");
		for (int i = 1; !singleLine && i < addressFieldPairs.length; i += 2)
			if (addressFieldPairs[i] != null)
				text.append(addressFieldPairs[i]).append(' ');
		SpatialReference sr = reference(locator, srWkid);
		Envelope extent = geometryBuffer == null ? null
				: (Envelope) GeometryEngine.geometryFromEsriShape(geometryBuffer, Geometry.Type.ENVELOPE);
		List<String> fields = outFields.length == 0 || Arrays.asList(outFields).contains("*") ? null
				: Arrays.asList(outFields);
		List<LocatorGeocodeResult> results = new ArrayList<LocatorGeocodeResult>();
		for (Candidate candidate : locator.match(text.toString())) {
			Point point = (Point) GeometryEngine.project(candidate.point, locator.spatialReference, sr);
			if (extent != null && !extent.isEmpty() && !extent.contains(point))
				continue;
			if (maxLocations > 0 && results.size() == maxLocations)
				break;
			LocatorGeocodeResult result = new LocatorGeocodeResult();
			result.setAddress(locator.matchAddress(candidate.address));
			result.setLocation(point);
			result.setScore(candidate.score);
			result.setAttributes(strings(locator.attributes(candidate, fields)));
			result.setSpatialreference(sr);
			results.add(result);
		}
		return results.toArray(new LocatorGeocodeResult[results.size()]);
	}

	@Implementation
	protected LocatorReverseGeocodeResult reverseGeocode(long nativePtr, double x, double y, double tolerance,
			String srWkid) {
		Gazetteer locator = locators.get(nativePtr);
		if (locator == null)
			return null;
		SpatialReference sr = reference(locator, srWkid);
		Point at = (Point) GeometryEngine.project(new Point(x, y), sr, locator.spatialReference);
		Candidate nearest = locator.nearest(at, tolerance);
		if (nearest == null)
			return null;
		LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();
		result.setAddressFields(strings(locator.address(nearest.address)));
		result.setLocation((Point) GeometryEngine.project(nearest.point, locator.spatialReference, sr));
		result.setSpatialReference(sr);
		return result;
	}

	@Implementation
	protected String[] getCandidateFields(long nativePtr) {
		return fields(nativePtr, "candidateFields");
	}

	@Implementation
	protected String[] getAddressFields(long nativePtr) {
		return fields(nativePtr, "addressFields");
	}

	@Implementation
	protected String[] getIntersectionCanditateFields(long nativePtr) {
		return fields(nativePtr, "intersectionCandidateFields");
	}

	@Implementation
	protected String[] getSingleLineAddressField(long nativePtr) {
		return fields(nativePtr, "singleLineAddressField");
	}

	@Implementation
	protected String getSpatialReference(long nativePtr) {
		Gazetteer locator = locators.get(nativePtr);
		return locator == null ? null : locator.spatialReference.getText();
	}

	@Implementation
	protected String getServiceDescription(long nativePtr) {
		Gazetteer locator = locators.get(nativePtr);
		return locator == null ? null : locator.file.path("serviceDescription").getTextValue();
	}

	/**
	 * This stub only forgets the handle's gazetteer, so later calls with that handle answer null.
	 */
	@Implementation
	protected void dispose(long nativePtr) {
		locators.remove(nativePtr);
	}

	/** The reference of the text, or the locator's own when there is none. */
	private static SpatialReference reference(Gazetteer locator, String wkt) {
		return wkt == null ? locator.spatialReference : SpatialReference.create(wkt);
	}

	/** The fields of the array (or the one field) under the name, each as name, alias, type, required. */
	private static String[] fields(long nativePtr, String name) {
		Gazetteer locator = locators.get(nativePtr);
		if (locator == null || locator.file.path(name).isMissingNode())
			return null;
		JsonNode node = locator.file.path(name);
		List<String> quads = new ArrayList<String>();
		for (JsonNode field : node.isArray() ? node : Collections.singletonList(node)) {
			quads.add(field.path("name").getTextValue());
			quads.add(field.path("alias").getTextValue());
			quads.add(field.path("type").getTextValue());
			quads.add(String.valueOf(field.path("required").getBooleanValue()));
		}
		return quads.toArray(new String[quads.size()]);
	}

	private static Map<String, String> strings(Map<String, Object> values) {
		Map<String, String> strings = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> value : values.entrySet())
			strings.put(value.getKey(), String.valueOf(value.getValue()));
		return strings;
	}
}
