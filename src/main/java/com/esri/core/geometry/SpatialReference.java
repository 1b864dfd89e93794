/*
 * Identifies a coordinate system by wkid, latest wkid and optional text, built only through the
 * create factories or fromJson. Superseded wkids are mapped to their latest one at construction,
 * and equals and hashCode use that latest wkid, falling back to the text only when neither side
 * has one. getText supplies the text for the two systems it knows when none was given.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A coordinate system named by a well-known id (wkid) or by well-known text (WKT). Two references
 * are equal when their latest wkids match (102100 and 3857 are the same system), or, without a
 * wkid, when their texts match.
 */
public final class SpatialReference implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int WKID_WGS84 = 4326;
	public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 102100;

	/**
	 * Returned by getText for a latest wkid of 4326, and embedded as the geographic part of
	 * WEB_MERCATOR_WKT.
	 */
	static final String WGS84_WKT = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\","
			+ "SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],"
			+ "UNIT[\"Degree\",0.0174532925199433]]";
	static final String WEB_MERCATOR_WKT = "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\","
			+ WGS84_WKT + ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],PARAMETER[\"False_Easting\",0.0],"
			+ "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",0.0],"
			+ "PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],"
			+ "UNIT[\"Meter\",1.0]]";

	/**
	 * Captures the digits of an EPSG authority, quoted or not, in any letter case and with spaces
	 * allowed around the brackets and comma.
	 */
	private static final Pattern AUTHORITY = Pattern
			.compile("AUTHORITY\\[\\s*\"EPSG\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]", Pattern.CASE_INSENSITIVE);

	private final int wkid;
	private final int latestWkid;
	private final String wkt;

	private SpatialReference(int wkid, int latestWkid, String wkt) {
		this.wkid = wkid;
		this.latestWkid = latestWkid;
		this.wkt = wkt;
	}

	/** @throws IllegalArgumentException for a wkid of 0 or less */
	public static SpatialReference create(int wkid) {
		if (wkid <= 0)
			throw new IllegalArgumentException("Invalid wkid: " + wkid);
		return new SpatialReference(wkid, latest(wkid), null);
	}

	/**
	 * From well-known text. The wkid is taken from the outermost EPSG authority, or recognised
	 * for WGS 1984 and Web Mercator; otherwise it is 0.
	 *
	 * @throws IllegalArgumentException for null or empty text
	 */
	public static SpatialReference create(String wkt) {
		if (wkt == null || wkt.trim().isEmpty())
			throw new IllegalArgumentException("Empty WKT");
		// id may be 0 here, and latest(0) is 0, so a reference of unrecognised text has no wkid at
		// all and compares by its text.
		int id = wkidOf(wkt);
		return new SpatialReference(id, latest(id), wkt);
	}

	/**
	 * Reads {"wkid":..,"latestWkid":..} or {"wkt":".."} with the parser on the START_OBJECT (or
	 * just before it); leaves it on the END_OBJECT. Returns null for a JSON null or an object with
	 * neither member.
	 */
	public static SpatialReference fromJson(JsonParser parser) throws IOException {
		// A fresh parser has no current token yet, so it is advanced once to reach the object.
		if (parser.getCurrentToken() == null)
			parser.nextToken();
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			// For a scalar such as null this does nothing; for an array it moves past the whole
			// array.
			parser.skipChildren();
			return null;
		}
		int id = 0, latestId = 0;
		String text = null;
		while (parser.nextToken() == JsonToken.FIELD_NAME) {
			String name = parser.getCurrentName();
			JsonToken t = parser.nextToken();
			// Members of the wrong kind, such as a string wkid, and unknown members are skipped
			// along with any nested content.
			if ("wkid".equals(name) && t.isNumeric())
				id = parser.getIntValue();
			else if ("latestWkid".equals(name) && t.isNumeric())
				latestId = parser.getIntValue();
			else if ("wkt".equals(name) && t == JsonToken.VALUE_STRING)
				text = parser.getText();
			else
				parser.skipChildren();
		}
		// A positive wkid wins over the other members; example: {"wkid":102100} gets latest 3857
		// from latest, while a positive latestWkid sent with it is taken as given.
		if (id > 0)
			return new SpatialReference(id, latestId > 0 ? latestId : latest(id), null);
		if (latestId > 0)
			return create(latestId);
		// A blank wkt gives null rather than the exception create would throw.
		return text == null || text.trim().isEmpty() ? null : create(text);
	}

	/** The wkid, or 0 when the reference is known only by its text. */
	public int getID() {
		return wkid;
	}

	/** The current wkid for a superseded one (102100 gives 3857); otherwise the wkid. */
	public int getLatestID() {
		return latestWkid;
	}

	/** The well-known text: as created, or for WGS 1984 and Web Mercator; otherwise null. */
	public String getText() {
		if (wkt != null)
			return wkt;
		if (latestWkid == WKID_WGS84)
			return WGS84_WKT;
		return isWebMercator() ? WEB_MERCATOR_WKT : null;
	}

	boolean isWgs84() {
		return latestWkid == WKID_WGS84;
	}

	boolean isWebMercator() {
		return latestWkid == 3857 || latestWkid == 3785;
	}

	private static int latest(int wkid) {
		switch (wkid) {
		case WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10:
		// Example: 102100 and 900913 both become 3857, so create(102100).equals(create(3857)) is
		// true.
		case 900913:
			return 3857;
		case 102113:
			return 3785;
		default:
			return wkid;
		}
	}

	private static int wkidOf(String wkt) {
		Matcher m = AUTHORITY.matcher(wkt);
		int id = 0;
		// The last match wins; in WKT a system's own AUTHORITY follows those of its nested parts,
		// so a PROJCS holding a GEOGCS with EPSG 4326 and ending with its own EPSG 3857 gives
		// 3857. More digits than an int holds throw NumberFormatException.
		while (m.find())
			id = Integer.parseInt(m.group(1));
		if (id > 0)
			return id;
		// Upper-cased with the root locale so the name checks ignore case the same way whatever
		// the default locale.
		String s = wkt.trim().toUpperCase(Locale.ROOT);
		if (s.startsWith("GEOGCS") && (s.contains("WGS_1984") || s.contains("WGS 84") || s.contains("WGS 1984")))
			return WKID_WGS84;
		if (s.startsWith("PROJCS") && (s.contains("MERCATOR_AUXILIARY_SPHERE") || s.contains("PSEUDO-MERCATOR")
				|| s.contains("WEB_MERCATOR") || s.contains("POPULAR VISUALISATION")))
			return 3857;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SpatialReference))
			return false;
		SpatialReference sr = (SpatialReference) o;
		// A text-only reference, with latest 0, never equals one that has a wkid; texts are
		// compared only when both lack one.
		if (latestWkid > 0 || sr.latestWkid > 0)
			return latestWkid == sr.latestWkid;
		// Both texts are non-null here, since a latest wkid of 0 only comes from create(String) or
		// the text branch of fromJson.
		return wkt.equals(sr.wkt);
	}

	@Override
	public int hashCode() {
		return latestWkid > 0 ? latestWkid : wkt.hashCode();
	}

	@Override
	public String toString() {
		return wkid > 0 ? "SpatialReference[wkid=" + wkid + "]" : "SpatialReference[" + wkt + "]";
	}
}
