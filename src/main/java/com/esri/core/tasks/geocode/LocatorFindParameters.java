package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.FindParameters;

import java.util.HashMap;
import java.util.List;

/**
 * Parameters for finding locations.
 */
public class LocatorFindParameters {
	private static final String TEXT_KEY = "text";
	private static final String MAGIC_KEY_KEY = "magicKey";
	private static final String MAX_LOCATION_KEY = "maxLocations";
	private static final String SOURCE_COUNTRY_KEY = "sourceCountry";
	private static final String BBOX_KEY = "bbox";
	private static final String LOCATION_KEY = "location";
	private static final String DISTANCE_KEY = "distance";

	private String text = null;
	private Envelope searchExtent;
	private String sourceCountry;
	/**
	 * Defaults to 10. getParams sends maxLocations only when it is above zero, so zero or a
	 * negative value leaves the limit to the service.
	 */
	private int maxLocations = 10;

	private String magicKey = null;
	private Point location;
	private SpatialReference inSR;
	private SpatialReference outSR;
	/**
	 * Defaults to 0, which getParams treats as not set.
	 */
	private double distance;
	private List outFields;

	public LocatorFindParameters(String text) {
		this.text = text;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorFindParameters other = (LocatorFindParameters) obj;
		// Compares every field except magicKey, so two parameter sets that differ only in magic
		// key are equal. distance is compared with !=, so a NaN distance never matches another
		// instance.
		if (inSR == null) {
			if (other.inSR != null)
				return false;
		} else if (!inSR.equals(other.inSR))
			return false;
		if (maxLocations != other.maxLocations)
			return false;
		if (outFields == null) {
			if (other.outFields != null)
				return false;
		} else if (!outFields.equals(other.outFields))
			return false;
		if (outSR == null) {
			if (other.outSR != null)
				return false;
		} else if (!outSR.equals(other.outSR))
			return false;
		if (searchExtent == null) {
			if (other.searchExtent != null)
				return false;
		} else if (!searchExtent.equals(other.searchExtent))
			return false;
		if (sourceCountry == null) {
			if (other.sourceCountry != null)
				return false;
		} else if (!sourceCountry.equals(other.sourceCountry))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (distance != other.distance)
			return false;
		return true;
	}

	/**
	 * Returns the distance from the location to get results for. Not all
	 * locators support this operation. It's a replacement for search extent
	 * param.
	 * 
	 * @return Distance from location.
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Returns the spatial reference for the location for the given locator.
	 * 
	 * @return The {@link SpatialReference} of the location.
	 */
	public SpatialReference getInSR() {
		return inSR;
	}

	/**
	 * Returns the location to get results for. Not all locators support this
	 * operation. It's a replacement for search extent param.
	 */
	public Point getLocation() {
		return location;
	}

	/**
	 * Returns the maximum number of locations to return.
	 * 
	 * @return Maximum number of locations to return.
	 */
	public int getMaxLocations() {
		return maxLocations;
	}

	/**
	 * Returns the list of fields to return in the attributes result
	 * 
	 * @return The list of fields to return in the attributes result
	 */
	public List getOutFields() {
		return outFields;
	}

	/**
	 * Returns the out spatial reference for the location,
	 * 
	 * @return The out spatial reference for the location,
	 */
	public SpatialReference getOutSR() {
		return outSR;
	}

	/**
	 * Builds the request as string key/value pairs plus the out fields and out spatial reference.
	 * Optional keys are added only when set, so otherwise the service default applies.
	 */
	FindParameters getParams() {
		// Set up the find parameters
		FindParameters params = new FindParameters();
		params.params = new HashMap<String, String>();
		params.params.put(TEXT_KEY, getText());

		// searchExtent geometry
		Envelope env = getSearchExtent();
		// The extent is serialized in inSR, so an empty extent, or one set without a spatial
		// reference, is left out of the request.
		if (env != null && !env.isEmpty() && getInSR() != null) {
			params.params.put(BBOX_KEY, GeometryEngine.geometryToJson(getInSR(),
					env));
		}
		if (maxLocations > 0) {
			params.params.put(MAX_LOCATION_KEY, String.valueOf(maxLocations));
		}

		// search Country
		if (sourceCountry != null && sourceCountry.length() > 0) {
			params.params.put(SOURCE_COUNTRY_KEY, getSourceCountry());
		}

		// location
		if (location != null) {
			// The location is serialized with inSR as well, the same reference the search extent
			// uses.
			params.params.put(LOCATION_KEY, GeometryEngine.geometryToJson(getInSR(),
					location));

			// distance is sent only together with a location and only when positive; for example
			// 500.0 is sent as "500.0".
			if (distance > 0) {
				params.params.put(DISTANCE_KEY, String.valueOf(distance));
			}
		}
		// magic key
		if (magicKey != null) {
			// magicKey can only be set from inside this package, through setMagicKey.
			params.params.put(MAGIC_KEY_KEY, magicKey);
		}

		// output fields
		params.outFields = getOutFields();
		// out spatial reference
		params.outSpatialReference = getOutSR();

		return params;
	}

	/**
	 * Returns an envelope describing the given search extent. It's a
	 * replacement for the location. Only one of location and search extent
	 * should be set.
	 * 
	 * @return Envelope describing the search extent.
	 */
	public Envelope getSearchExtent() {
		return searchExtent;
	}

	/**
	 * Returns the source country for this locator parameters.
	 * 
	 * @return The source country for this locator parameters.
	 */
	public String getSourceCountry() {
		return sourceCountry;
	}

	public String getText() {
		return text;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields as equals except distance. Leaving a field out still keeps equal
		// objects hashing alike. magicKey takes part in neither method.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
		result = prime * result + maxLocations;
		result = prime * result + ((outFields == null) ? 0 : outFields.hashCode());
		result = prime * result +((outSR==null)?0:outSR.hashCode());
		result = prime * result+ ((searchExtent == null) ? 0 : searchExtent.hashCode());
		result = prime * result	+ ((sourceCountry == null) ? 0 : sourceCountry.hashCode());
		result = prime * result	+ ((text == null) ? 0 : text.hashCode());
		result = prime * result	+ ((location == null) ? 0 : location.hashCode());
		
		return result;
	}

	/**
	 * The distance from the location to get results for. Not all locators
	 * support this operation. It's a replacement for search extent param.
	 * 
	 * @param distance
	 *            Distance from the location.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Sets the location and its spatial reference.
	 * 
	 * @param location
	 *            An input location, with its spatial reference, to get
	 *            results for. Not all locators support this operation (it's a
	 *            replacement for the search extent).
	 * @param inSR
	 *            Sets the spatial reference for the location for the given
	 *            locator.
	 */
	public void setLocation(Point location, SpatialReference inSR) {
		this.location = location;
		// inSR is shared with setSearchExtent. Whichever of the two is called last decides the
		// reference used to serialize both the location and the extent.
		this.inSR = inSR;
	}

	void setMagicKey(String key) {
		this.magicKey = key;
	}

	/**
	 * Sets the maximum number of locations to return.
	 * 
	 * @param maxLocations
	 *            Maximum number of locations to return.
	 */
	public void setMaxLocations(int maxLocations) {
		this.maxLocations = maxLocations;
	}

	/**
	 * Sets the list of fields to return in the attributes result.
	 * 
	 * @param outFields
	 *            The list of fields to return in the attributes result.
	 */
	public void setOutFields(List outFields) {
		this.outFields = outFields;
	}


	/**
	 * Sets the output spatial reference for the location for the given
	 * locator.
	 * 
	 * @param outSR
	 *            the spatial reference for the given locator
	 */
	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}

	/**
	 * Sets an envelope with its spatial reference describing the given search
	 * extent.
	 * 
	 * @param searchExtent
	 *            The search extent as an envelope with the given spatial
	 *            reference.
	 * @param sr
	 *            The spatial reference for the envelope,
	 */
	public void setSearchExtent(Envelope searchExtent, SpatialReference sr) {
		this.searchExtent = searchExtent;

		// Overwrites the inSR stored by setLocation; the last call wins for both the extent and
		// the location.
		this.inSR = sr;
	}

	/**
	 * Sets the source country for this locator parameters. Not all locators
	 * support this operation.
	 * 
	 * @param sourceCountry
	 *            The source country for this locator parameters.
	 */
	public void setSourceCountry(String sourceCountry) {
		this.sourceCountry = sourceCountry;
	}

	/**
	 * Sets the text to geocode. This text could be a whole address or multiple
	 * elements form an address (for example only the street).
	 * 
	 * 
	 * @param text
	 *            The text to geocode.
	 */
	public void setText(String text) {
		this.text = text;
	}
	@Override
	public String toString() {
		return "LocatorFindParameters [text=" + text + ", maxLocations="
				+ maxLocations + ", sourceCountry=" + sourceCountry
				+ ", searchExtent=" + searchExtent + ", inSR=" + inSR
				+ ", location=" + location + ", distance=" + distance
				+", outSR=" +outSR
				+ ", outFields=" + outFields
				+ "]";
	}
}
