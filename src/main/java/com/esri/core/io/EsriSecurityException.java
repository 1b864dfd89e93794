/*
 * Unchecked exception for a request refused over its credentials. It carries the server's code
 * alongside the message and the cause.
 */
package com.esri.core.io;

/**
 * A request refused for its credentials: missing, wrong, or an expired token. The code is
 * negative, e.g. -10001 for missing or invalid credentials and -10002 for an invalid token.
 */
public class EsriSecurityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is kept as given, with no check that it is negative.
	 */
	private final int code;

	public EsriSecurityException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
