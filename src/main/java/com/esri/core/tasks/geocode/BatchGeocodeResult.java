/*
 * Reads a batch geocode answer into its locations and its spatial reference, walking the parser
 * member by member. LocatorGeocodeResult.fromJson reads each location, which then gets the batch's
 * spatial reference.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The locations of a batch of addresses. Each location's ResultID attribute is the OBJECTID of
 * its address, and its Status attribute says whether it matched (M) or not (U).
 */
public class BatchGeocodeResult {
	/**
	 * Starts empty, so an answer without locations gives an empty list.
	 */
	private List<LocatorGeocodeResult> locations = new ArrayList<LocatorGeocodeResult>();
	private SpatialReference spatialReference;

	/**
	 * Reads {"spatialReference":{...},"locations":[...]}.
	 */
	public static BatchGeocodeResult fromJson(JsonParser parser) {
		try {
			if (!JsonUtil.isObjectStart(parser))
				throw new EsriServiceException("This response cannot be parsed.");
			BatchGeocodeResult result = new BatchGeocodeResult();
			// Each pass takes a member name and then moves onto its value; the loop ends at the
			// object's closing token.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("locations".equals(name)) {
					// Each location is read from its START_OBJECT to its END_OBJECT, which leaves
					// the parser ready for the next element.
					while (parser.nextToken() != JsonToken.END_ARRAY)
						result.locations.add(LocatorGeocodeResult.fromJson(parser));
				} else if ("spatialReference".equals(name)) {
					result.spatialReference = SpatialReference.fromJson(parser);
				} else {
					// Unknown members are stepped over, nested objects and arrays included.
					parser.skipChildren();
				}
			}
			// Done after the whole object is read, so the reference applies even when
			// spatialReference comes after locations; without one, each location gets null.
			for (LocatorGeocodeResult location : result.locations)
				location.setSpatialreference(result.spatialReference);
			return result;
		} catch (IOException e) {
			// I/O failures leave unchecked, since fromJson declares none.
			throw LocatorGeocodeResult.unchecked(e);
		}
	}

	public List<LocatorGeocodeResult> getLocations() {
		return locations;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
}
