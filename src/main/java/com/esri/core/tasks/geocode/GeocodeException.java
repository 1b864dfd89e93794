/*
 * Carries a failed geocoding operation as an unchecked exception with an optional Reason.
 */
package com.esri.core.tasks.geocode;

/**
 * A geocoding operation that failed, with the reason when it is known.
 */
public class GeocodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Reason reason;

	public GeocodeException(String message) {
		super(message);
		// The message-only form has no reason.
		reason = null;
	}

	public GeocodeException(Reason reason) {
		// The message is the reason's text, or "null" for a null reason.
		super(String.valueOf(reason));
		this.reason = reason;
	}

	/**
	 * @return Why the operation failed, or null when only the message tells.
	 */
	public Reason getReason() {
		return reason;
	}
}
