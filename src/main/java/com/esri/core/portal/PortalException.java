package com.esri.core.portal;

/**
 * Exception is thrown when exceptional conditions occur, such as, but not limited to parsing errors.
 */
public class PortalException extends Exception {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new portal exception.
	 */
	PortalException() {
		// Constructors are package-private, so only this package creates the exception. It is
		// checked, so callers must declare or catch it.
		super();
	}

	/**
	 * Instantiates a new portal exception with the given exception message.
	 *
	 * @param message
	 *            - a message explaining the exception.
	 */
	PortalException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new portal exception.
	 *
	 * @param message
	 *            - a message explaining the exception.
	 * @param cause
	 *            - a cause of the error, a Throwable object.
	 */
	PortalException(String message, Throwable cause) {
		// Keeps the cause for getCause, for example when BaseMap.fromJson wraps a parse failure.
		super(message, cause);
	}

	/**
	 * Instantiates a new portal exception.
	 *
	 * @param cause
	 *            - a cause of the error, a Throwable object.
	 */
	PortalException(Throwable cause) {
		super(cause);
	}

}
