/*
 * Stand-in for the native runtime start: there is no native library to load here, so the
 * runtime is ready at once (the natives that jobs need answer through the shadows in stubs/).
 */
package com.esri.core.internal;

public final class RuntimeHelper {

	private RuntimeHelper() {
	}

	public static void initialize() {
	}
}
