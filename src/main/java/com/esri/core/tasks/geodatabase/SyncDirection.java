/*
 * Maps each sync direction to the name the service uses, and back.
 */
package com.esri.core.tasks.geodatabase;

/**
 * Which edits a sync exchanges: the server's (DOWNLOAD), the local ones (UPLOAD), both, or none.
 */
public enum SyncDirection {
	NONE("none"), DOWNLOAD("download"), UPLOAD("upload"), BIDIRECTIONAL("bidirectional");

	private final String value;

	SyncDirection(String value) {
		this.value = value;
	}

	/** The name the service uses. */
	public String getValue() {
		return value;
	}

	/** The direction of a service name; BIDIRECTIONAL for an unknown one. */
	public static SyncDirection fromString(String value) {
		for (SyncDirection direction : values())
			if (direction.value.equals(value))
				return direction;
		return BIDIRECTIONAL;
	}
}
