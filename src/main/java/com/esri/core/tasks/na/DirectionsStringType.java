package com.esri.core.tasks.na;

/**
 * Enum representing types of directions [<code>DirectionsStringType</code>].
 */

public enum DirectionsStringType {

	/**
	 * General type [<code>esriDSTGeneral</code>]
	 */
	GENERAL("esriDSTGeneral"),
	/**
	 * Depart type [<code>esriDSTDepart</code>]
	 */
	DEPART("esriDSTDepart"),
	/**
	 * Arrive type [<code>esriDSTArrive</code>]
	 */
	ARRIVE("esriDSTArrive"),
	/**
	 * Length type [<code>esriDSTLength</code>]
	 */
	LENGTH("esriDSTLength"),
	/**
	 * Time type [<code>esriDSTTime</code>]
	 */
	TIME("esriDSTTime"),
	/**
	 * Summary type [<code>esriDSTSummary</code>]
	 */
	SUMMARY("esriDSTSummary"),
	/**
	 * Time window type [<code>esriDSTTimeWindow</code>]
	 */
	TIME_WINDOW("esriDSTTimeWindow"),
	/**
	 * Violation time type [<code>esriDSTViolationTime</code>]
	 */
	VIOLATION_TIME("esriDSTViolationTime"),
	/**
	 * Wait time type [<code>esriDSTWaitTime</code>]
	 */
	WAIT_TIME("esriDSTWaitTime"),
	/**
	 * Service time type [<code>esriDSTServiceTime</code>]
	 */
	SERVICE_TIME("esriDSTServiceTime"),
	/**
	 * Estimated arrival time type [<code>esriDSTEstimatedArrivalTime</code>]
	 */
	ESTIMATED_ARRIVAL_TIME("esriDSTEstimatedArrivalTime"),
	/**
	 * Cumulative length type [<code>esriDSTCumulativeLength</code>]
	 */
	CUMULATIVE_LENGTH("esriDSTCumulativeLength"),
	/**
	 * Street name type [<code>esriDSTStreetName</code>]
	 */
	STREET_NAME("esriDSTStreetName"),
	/**
	 * Alt name type [<code>esriDSTAltName</code>]
	 */
	ALT_NAME("esriDSTAltName"),
	/**
	 * Branch type [<code>esriDSTBranch</code>]
	 */
	BRANCH("esriDSTBranch"),
	/**
	 * Toward type [<code>esriDSTToward</code>]
	 */
	TOWARD("esriDSTToward"),
	/**
	 * Cross street type [<code>esriDSTCrossStreet</code>]
	 */
	CROSS_STREET("esriDSTCrossStreet"),
	/**
	 * Exit type [<code>esriDSTExit</code>]
	 */
	EXIT("esriDSTExit");
	

	String mValue;

	private DirectionsStringType(String value) {
		mValue = value;
	}

	/**
	 * Converts string to self.
	 * 
	 * @param value
	 *            String
	 * @return DirectionsStringType
	 */
	public static DirectionsStringType fromString(String value) {

		// Matching is exact and case-sensitive against the service string: "esriDSTExit" finds
		// EXIT, but "EXIT" or "esridstexit" does not.
		for (DirectionsStringType type : DirectionsStringType.values()) {
			if (type.mValue.equals(value)) {
				return type;
			}
		}

		// Unknown or null input gives null instead of an exception, unlike valueOf, so callers
		// must check the result.
		return null;
	}
	
	/**
	 * Returns the service string rather than the constant name, so fromString(t.toString()) gives
	 * back t; use name() for the Java identifier.
	 */
	public String toString(){
		return this.mValue;
	}
}
