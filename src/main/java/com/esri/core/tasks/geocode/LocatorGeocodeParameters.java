/*
 * Holds the input of a geocode request: the address fields, the fields to return, an optional
 * search extent with its spatial reference, the output spatial reference and a candidate limit.
 * Each value is null or 0 until set.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.List;
import java.util.Map;

/**
 * Parameters for geocoding an address given by its fields (for example Address and City, or the
 * locator's single line field).
 */
public class LocatorGeocodeParameters {
	/**
	 * Kept as given, not copied, so later changes to the caller's map show here.
	 */
	private Map<String, String> addressFields;
	private List<String> outFields;
	/**
	 * Set only together with inSR, through setSearchExtent.
	 */
	private Envelope searchExtent;
	private SpatialReference inSR;
	private SpatialReference outSR;
	/**
	 * 0 leaves the number of candidates to the locator.
	 */
	private int maxLocations;

	public Map<String, String> getAddressFields() {
		return addressFields;
	}

	public void setAddressFields(Map<String, String> addressFields) {
		this.addressFields = addressFields;
	}

	public List<String> getOutFields() {
		return outFields;
	}

	public void setOutFields(List<String> outFields) {
		this.outFields = outFields;
	}

	public Envelope getSearchExtent() {
		return searchExtent;
	}

	/**
	 * @return The spatial reference of the search extent.
	 */
	public SpatialReference getInSR() {
		return inSR;
	}

	/**
	 * Both are set at once, so the extent never keeps an earlier call's spatial reference; passing
	 * nulls clears both.
	 */
	public void setSearchExtent(Envelope searchExtent, SpatialReference sr) {
		this.searchExtent = searchExtent;
		this.inSR = sr;
	}

	public SpatialReference getOutSR() {
		return outSR;
	}

	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}

	public int getMaxLocations() {
		return maxLocations;
	}

	/**
	 * No range check is done here.
	 */
	public void setMaxLocations(int maxLocations) {
		this.maxLocations = maxLocations;
	}
}
