/*
 * Reads a reverse geocode response into the fields of the address found and its point with spatial
 * reference. fromJson walks the object's members once. The address object becomes a map, the
 * location geometry is split into its point and its spatial reference, and any other member is
 * skipped whole. The package-private setters let other code of the package fill a result without
 * JSON.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The address found near a location: its fields (for example Match_addr, Address, City) and the
 * point of the address.
 */
public class LocatorReverseGeocodeResult {
	/**
	 * Stays this empty map when the response has no address member.
	 */
	private Map<String, String> addressFields = new LinkedHashMap<String, String>();
	private Point location;
	private SpatialReference spatialReference;

	/**
	 * Reads {"address":{...},"location":{"x","y","spatialReference"}}.
	 */
	public static LocatorReverseGeocodeResult fromJson(JsonParser parser) {
		try {
			if (!JsonUtil.isObjectStart(parser))
				throw new EsriServiceException("This response cannot be parsed.");
			LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();
			// Each turn starts on a member name, and the second nextToken moves to its value. The
			// branch below must consume that value up to its last token so the next turn lands on
			// the following name.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("address".equals(name)) {
					result.addressFields = LocatorGeocodeResult.strings(parser);
				} else if ("location".equals(name)) {
					MapGeometry location = GeometryEngine.jsonToGeometry(parser);
					// The cast relies on the location geometry being a point; when jsonToGeometry
					// gives null, both location and spatial reference stay null.
					result.location = location == null ? null : (Point) location.getGeometry();
					result.spatialReference = location == null ? null : location.getSpatialReference();
				} else {
					parser.skipChildren();
				}
			}
			return result;
		} catch (IOException e) {
			throw LocatorGeocodeResult.unchecked(e);
		}
	}

	public Map<String, String> getAddressFields() {
		return addressFields;
	}

	void setAddressFields(Map<String, String> addressFields) {
		this.addressFields = addressFields;
	}

	public Point getLocation() {
		return location;
	}

	void setLocation(Point location) {
		this.location = location;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	@Override
	public String toString() {
		// The spatial reference is left out of the text.
		return "LocatorReverseGeocodeResult [addressFields=" + addressFields + ", location=" + location + "]";
	}
}
