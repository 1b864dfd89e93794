/*
 * Pairs an envelope with the name of its CRS and converts between such names and wkids.
 * isLatLonAxisOrder uses toWkid to tell, from the document version, whether coordinates in a CRS
 * come latitude first.
 */
package com.esri.core.internal.tasks.ogc.model;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * An extent of an OGC capabilities document with the CRS it is in, named "EPSG:<code>" (empty when
 * the CRS could not be read).
 */
public class BoundingBox {

	public static final String WGS84_CRS = "EPSG:4326";

	private String crs;
	private Envelope envelope;

	public String getCrs() {
		return crs;
	}

	public void setCrs(String crs) {
		this.crs = crs;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	/** The code of "EPSG:3857" (or of any name ending in ":<code>"), 0 when there is none. */
	public static int toWkid(String crs) {
		if (crs == null)
			return 0;
		try {
			// For "EPSG:3857" the text after the last colon is "3857", giving 3857.
			// "urn:ogc:def:crs:EPSG::4326" gives 4326. A name without a colon is parsed whole.
			return Integer.parseInt(crs.substring(crs.lastIndexOf(':') + 1).trim());
		} catch (NumberFormatException e) {
			// Non-numeric text after the colon, such as an empty string, gives 0.
			return 0;
		}
	}

	/** "EPSG:<latest wkid>" of the reference (102100 gives "EPSG:3857"), "" without a wkid; any version. */
	public static String toCrs(SpatialReference sr, String version) {
		// The latest wkid is used, and a reference without a positive one gives "".
		return sr == null || sr.getLatestID() <= 0 ? "" : "EPSG:" + sr.getLatestID();
	}

	/**
	 * Whether coordinates in the CRS come latitude first: from version 1.3.0 on, for the geographic
	 * EPSG codes (4001 to 4999, e.g. 4326), as the EPSG register orders their axes.
	 */
	public static boolean isLatLonAxisOrder(String version, String crs) {
		int wkid = toWkid(crs);
		// Versions are compared as strings, so "1.3.0" passes and "1.1.1" fails. EPSG:4326 is
		// latitude first at 1.3.0 but not at 1.1.1. A CRS that gives 0 is never latitude first.
		return version != null && version.compareTo("1.3.0") >= 0 && wkid > 4000 && wkid < 5000;
	}
}
