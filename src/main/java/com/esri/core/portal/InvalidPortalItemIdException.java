package com.esri.core.portal;

/**
 * Indicates that a PortalItem has been accessed but the ID is not a valid
 * PortalItemID.
 */
public class InvalidPortalItemIdException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare or catch it.
	 */
	public InvalidPortalItemIdException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;

}
