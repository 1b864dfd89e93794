/*
 * The callback gets the status as an enum. fromInt turns a numeric code back into a status, or
 * into null when no status has that code.
 */
package com.esri.android.map.event;

/**
 * Told when a map view or a layer changes its status: initialized, a layer loaded, or a failure.
 */
public interface OnStatusChangedListener {

	/**
	 * The statuses, each with the code the engine and the service requests report. A failure has
	 * a negative code.
	 */
	enum STATUS {
		/** The map view or the layer is ready. */
		INITIALIZED(0),
		/** A layer of the map view is ready. */
		LAYER_LOADED(1),
		/** The map view or the layer could not be created. */
		INITIALIZATION_FAILED(-1000),
		/** A layer could not read its service: a bad URL or bad credentials. */
		LAYER_LOADING_FAILED(-1002),
		/** A KML layer could not read or parse its KML. */
		KML_LOADING_FAILED(-1008),
		/** A web map holds content no layer can be made from. */
		WEBMAP_UNSUPPORTED_CONTENT(-3001),
		/** The service refused the credentials, or there were none. */
		INVALID_CREDENTIALS(-10001),
		/** The service refused the token. */
		INVALID_TOKEN(-10002);

		private final int value;

		STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The status with this code, or null for a code no status has. */
		public static STATUS fromInt(int value) {
			// A linear scan of the eight values. For example, -1002 gives LAYER_LOADING_FAILED,
			// while 2 gives null, so a caller has to check for null.
			for (STATUS status : values())
				if (status.value == value)
					return status;
			return null;
		}
	}

	/**
	 * @param source the map view or the layer whose status changed
	 * @param status the new status
	 */
	void onStatusChanged(Object source, STATUS status);
}
