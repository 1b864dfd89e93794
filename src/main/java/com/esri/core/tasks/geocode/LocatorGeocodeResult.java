/*
 * Holds one location a locator found and reads it from JSON. fromJson checks through
 * JsonUtil.isObjectStart that the parser is on an object, read walks the members into the fields,
 * and a score missing at the top level is then taken from the Score attribute. text, strings and
 * geometry serve read, and unchecked is also used by BatchGeocodeResult. read never sets the
 * spatial reference; BatchGeocodeResult sets it after reading.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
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
 * One location found for an address: its matched address, point, score (0 to 100) and the
 * attributes asked for.
 */
public class LocatorGeocodeResult {
	private String address;
	private Point location;
	/**
	 * NaN marks a score that was not given, so getScore can tell it apart from a real 0.
	 */
	private double score = Double.NaN;
	/**
	 * Starts empty, so a result without attributes still has a map.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private Envelope extent;
	private SpatialReference spatialreference;

	/**
	 * Reads a location of the find operation ({"name","extent","feature":{"geometry","attributes"}},
	 * the score among the attributes) or a candidate of findAddressCandidates and geocodeAddresses
	 * ({"address","location","score","attributes","extent"}), from its START_OBJECT to its
	 * END_OBJECT.
	 */
	public static LocatorGeocodeResult fromJson(JsonParser parser) throws IOException {
		if (!JsonUtil.isObjectStart(parser))
			throw new EsriServiceException("This response cannot be parsed.");
		LocatorGeocodeResult result = new LocatorGeocodeResult();
		result.read(parser);
		// Applies only when no top-level score was read: a find result with attributes
		// {"Score":"87.5"} gets 87.5, and text that is not a number throws NumberFormatException.
		if (Double.isNaN(result.score) && result.attributes.get("Score") != null)
			result.score = Double.parseDouble(result.attributes.get("Score"));
		return result;
	}

	private void read(JsonParser parser) throws IOException {
		// Each pass reads a member name and moves onto its value before dispatching on the name. A
		// nested "feature" is read by recursion into this same object, so its geometry and
		// attributes land in location and attributes, and the outer loop carries on after the
		// feature's END_OBJECT. Unknown members are skipped whole.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// "name" from find fills the same field as "address" from candidates; both location
			// and geometry are cast to Point, and extent to Envelope.
			if ("address".equals(name) || "name".equals(name))
				address = text(parser);
			else if ("score".equals(name))
				score = parser.getDoubleValue();
			else if ("location".equals(name) || "geometry".equals(name))
				location = (Point) geometry(parser);
			else if ("extent".equals(name))
				extent = (Envelope) geometry(parser);
			else if ("attributes".equals(name))
				attributes = strings(parser);
			else if ("feature".equals(name))
				read(parser);
			else
				parser.skipChildren();
		}
	}

	/** The text of a value, null for a JSON null. */
	static String text(JsonParser parser) throws IOException {
		// Any other scalar comes back as its text, so a number 87.5 becomes "87.5".
		return parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
	}

	/** The members of an object as texts. */
	static Map<String, String> strings(JsonParser parser) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Each pass reads a name, moves to its value and stores that value's text.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			values.put(name, text(parser));
			// For a nested object or array this jumps to its end, so the loop stays in step with
			// the members; for a scalar it does nothing.
			parser.skipChildren();
		}
		return values;
	}

	static Geometry geometry(JsonParser parser) throws IOException {
		// A null answer from GeometryEngine is passed on as null.
		MapGeometry geometry = GeometryEngine.jsonToGeometry(parser);
		return geometry == null ? null : geometry.getGeometry();
	}

	/** The failure as an unchecked exception, for methods that do not declare it. */
	static EsriServiceException unchecked(Exception cause) {
		// The message is the cause's toString, which is its class name followed by its message.
		EsriServiceException e = new EsriServiceException(String.valueOf(cause));
		e.initCause(cause);
		return e;
	}

	public String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address;
	}

	public Point getLocation() {
		return location;
	}

	void setLocation(Point location) {
		this.location = location;
	}

	/**
	 * @return How well the address matched, from 0 to 100; NaN when the locator gave no score.
	 */
	public double getScore() {
		return score;
	}

	void setScore(double score) {
		this.score = score;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public Envelope getExtent() {
		return extent;
	}

	void setExtent(Envelope extent) {
		this.extent = extent;
	}

	public SpatialReference getSpatialreference() {
		return spatialreference;
	}

	/**
	 * BatchGeocodeResult calls this after reading, to give each location the batch's spatial
	 * reference.
	 */
	public void setSpatialreference(SpatialReference spatialreference) {
		this.spatialreference = spatialreference;
	}

	@Override
	public String toString() {
		// Attributes, extent and spatial reference are left out of the text.
		return "LocatorGeocodeResult [address=" + address + ", location=" + location + ", score=" + score + "]";
	}
}
