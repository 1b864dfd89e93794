/*
 * Stand-in for the start of the native runtime that the local locator asks for before it makes
 * its engine: there is no native library to load here, so there is nothing to start (the
 * locator's natives answer through ShadowLocalLocator in stubs/).
 */
package com.esri.core.internal.util;

public final class f {

	private static final f runtime = new f();

	private f() {
	}

	public static f a() {
		return runtime;
	}

	public void initialize() {
	}
}
