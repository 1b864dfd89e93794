package com.esri.core.tasks.geocode;

/**
 * Why a geocoding operation failed.
 */
public enum Reason {
	/** The text or the address fields to geocode are missing. */
	REQUIRED_FIELD_MISSING,
	/** No address lies within the distance of the location to reverse geocode. */
	ADDRESS_NOT_FOUND
}
