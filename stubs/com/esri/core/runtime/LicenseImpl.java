/*
 * Stand-in for the licence source of the map SDK's runtime, which issues the licence string a
 * portal's licence information authorizes. The real source can't be had here, and no licence is
 * issued in its place: every request is answered with the string of a licence that is not valid,
 * and no key is made.
 */
package com.esri.core.runtime;

public class LicenseImpl {

	/** The licence string of a refused request; LicenseInfo keeps it as it is. */
	static final String INVALID = "Invalid";

	public LicenseImpl() {
	}

	/**
	 * The licence for a portal in the given state, with the subscription expiring at the given
	 * time: always refused.
	 */
	public String createLicenseString(boolean portalActive, long expirationDate) {
		return INVALID;
	}
}
