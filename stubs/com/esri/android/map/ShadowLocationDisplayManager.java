/*
 * Stand-in for the native location display of the map engine (a Robolectric shadow of the natives
 * LocationDisplayManager declares). It keeps the state it is given: each set stores, each get
 * answers what was stored (symbols as JSON, alpha 0-255, auto-pan mode, factors, flags), and the
 * last location and heading. It draws nothing, so no symbol is ever found at a point. Auto-pan:
 * in any mode but OFF a new location centres the map view on it.
 */
package com.esri.android.map;

import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.core.geometry.GeometryEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(LocationDisplayManager.class)
public class ShadowLocationDisplayManager {

	@RealObject
	private LocationDisplayManager manager;

	private String defaultSymbol, courseSymbol, headingSymbol, pingSymbol, accuracySymbol;
	private int alpha, autoPanMode;
	private float navigationPointHeightFactor, wanderExtentFactor;
	private boolean showPings, showAccuracy, showLocation;
	/** The last location: longitude, latitude, accuracy, bearing and speed; null before one. */
	double[] location;
	float heading;

	@Implementation
	protected void nativeLocationDisplayManagerInitialize(long handle, String defaultSymbol, String courseSymbol,
			String headingSymbol, int autoPanMode, float navigationPointHeightFactor, float wanderExtentFactor,
			int alpha, boolean showPings, boolean showAccuracy, boolean showLocation) {
		this.defaultSymbol = defaultSymbol;
		this.courseSymbol = courseSymbol;
		this.headingSymbol = headingSymbol;
		this.autoPanMode = autoPanMode;
		this.navigationPointHeightFactor = navigationPointHeightFactor;
		this.wanderExtentFactor = wanderExtentFactor;
		this.alpha = alpha;
		this.showPings = showPings;
		this.showAccuracy = showAccuracy;
		this.showLocation = showLocation;
	}

	@Implementation
	protected String nativeGetAccuracySymbol(long handle) {
		return accuracySymbol;
	}

	@Implementation
	protected void nativeSetAccuracySymbol(long handle, String symbolJson) {
		accuracySymbol = symbolJson;
	}

	@Implementation
	protected int nativeGetAlpha(long handle) {
		return alpha;
	}

	@Implementation
	protected void nativeSetAlpha(long handle, int alpha) {
		this.alpha = alpha;
	}

	@Implementation
	protected int nativeGetAutoPanMode(long handle) {
		return autoPanMode;
	}

	@Implementation
	protected void nativeSetAutoPanMode(long handle, int autoPanMode) {
		this.autoPanMode = autoPanMode;
	}

	@Implementation
	protected String nativeGetCourseSymbol(long handle) {
		return courseSymbol;
	}

	@Implementation
	protected void nativeSetCourseSymbol(long handle, String symbolJson) {
		courseSymbol = symbolJson;
	}

	@Implementation
	protected String nativeGetDefaultSymbol(long handle) {
		return defaultSymbol;
	}

	@Implementation
	protected void nativeSetDefaultSymbol(long handle, String symbolJson) {
		defaultSymbol = symbolJson;
	}

	@Implementation
	protected String nativeGetHeadingSymbol(long handle) {
		return headingSymbol;
	}

	@Implementation
	protected void nativeSetHeadingSymbol(long handle, String symbolJson) {
		headingSymbol = symbolJson;
	}

	@Implementation
	protected String nativeGetPingSymbol(long handle) {
		return pingSymbol;
	}

	@Implementation
	protected void nativeSetPingSymbol(long handle, String symbolJson) {
		pingSymbol = symbolJson;
	}

	@Implementation
	protected float nativeGetNavigationPointHeightFactor(long handle) {
		return navigationPointHeightFactor;
	}

	@Implementation
	protected void nativeSetNavigationPointHeightFactor(long handle, float factor) {
		navigationPointHeightFactor = factor;
	}

	@Implementation
	protected float nativeGetWanderExtentFactor(long handle) {
		return wanderExtentFactor;
	}

	@Implementation
	protected void nativeSetWanderExtentFactor(long handle, float factor) {
		wanderExtentFactor = factor;
	}

	@Implementation
	protected boolean nativeGetShowsAccuracy(long handle) {
		return showAccuracy;
	}

	@Implementation
	protected void nativeSetShowsAccuracy(long handle, boolean showAccuracy) {
		this.showAccuracy = showAccuracy;
	}

	@Implementation
	protected boolean nativeGetShowsLocation(long handle) {
		return showLocation;
	}

	@Implementation
	protected void nativeSetShowsLocation(long handle, boolean showLocation) {
		this.showLocation = showLocation;
	}

	@Implementation
	protected boolean nativeGetShowsPing(long handle) {
		return showPings;
	}

	@Implementation
	protected void nativeSetShowsPing(long handle, boolean showPings) {
		this.showPings = showPings;
	}

	@Implementation
	protected boolean nativeIsSymbolFound(long handle, float x, float y, int zIndex) {
		return false;
	}

	@Implementation
	protected void nativeStop(long handle) {
		// nothing is drawn, so there is nothing to take down
	}

	@Implementation
	protected void nativeUpdateHeading(long handle, float heading) {
		this.heading = heading;
	}

	@Implementation
	protected void nativeUpdateLocation(long handle, double longitude, double latitude, double accuracy,
			double bearing, double speed) {
		location = new double[] { longitude, latitude, accuracy, bearing, speed };
		MapView map = manager.delegate.mapView;
		// Here every mode but OFF just recentres the map. In the ArcGIS location display, LOCATION
		// pans only when the location leaves the wander extent. NAVIGATION places the location at
		// the navigation point height and turns the map to the course, and COMPASS turns the map
		// to the heading.
		if (autoPanMode != AutoPanMode.OFF.getValue() && map != null && !map.isRecycled())
			map.centerAt(GeometryEngine.project(longitude, latitude, map.getSpatialReference()));
	}
}
