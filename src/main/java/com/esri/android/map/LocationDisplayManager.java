package com.esri.android.map;

import android.location.Location;
import android.location.LocationListener;
import android.util.Log;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;

import java.io.IOException;

/**
 * Overlay used for marking and optionally displaying the GPS location of the
 * user.
 */
public class LocationDisplayManager {
	/**
	 * Each mode is sent to native code as its int value. The delegate's getAutoPanMode maps the
	 * native int back by indexing values(), so every value must equal its constant's ordinal. Keep
	 * the declaration order and the numbers in step.
	 */
	public enum AutoPanMode {
		OFF(0), LOCATION(1), NAVIGATION(2), COMPASS(3);

		private final int value;
		
		AutoPanMode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Once set, this replaces the built-in accuracy/age filter in GpsListener entirely. It is only
	 * consulted when a location is already held, so the very first fix, and the first fix after
	 * the location is cleared, are always applied.
	 */
	public interface LocationFilterCallback {
		/**
		 * <p>(Optional) A callback for controlling which location updates are used
		 * in updating the displayed graphics. If you implement this callback, the
		 * default filtering logic will not be used.</p>
		 * <p>
		 * Once a location has been applied, a new location is only applied and
		 * passed to the location listener if canApplyNewLocation returns true.
		 * </p>
		 * @param oldLocation The old Location object.
		 * @param newLocation The new Location object.
		 * @return Whether the old location should be updated using the new location.
		 */
		boolean canApplyNewLocation(Location oldLocation, Location newLocation);
	}

    /**
     * Created in the constructor. Every public method of this class forwards to it, and all state
     * lives there.
     */
    LocationDisplayDelegate delegate;

    /**
     * Create a new {@link LocationDisplayManager} for the specified {@link MapView}.
     *
     * @param mapView the {@link MapView} the manager is associated with
     */
    LocationDisplayManager(MapView mapView) {
        // The delegate resolves the location, sensor and window services and loads the
        // density-specific default symbols here. The MapView must therefore already have a
        // context.
        delegate = new LocationDisplayDelegate(this, mapView);
    }

    /**
     * Stops the location display if it is running.
     */
    void shutdown(){
    	if (delegate != null){
    		// Any exception from stopping is logged and swallowed, so callers of shutdown never
    		// see it.
    		try {
				delegate.shutdown();
			}catch (Exception ex){
				Log.e("ArcGIS", "Can not shutdown GPS", ex);
			}
    	}
    }

    /**
     * The symbol that is used to draw the accuracy indicator around the location.
     *
     * @return the accuracy symbol
     */
    public FillSymbol getAccuracySymbol() throws IOException {
        // After start has initialized the native side, the symbol is read back from native code;
        // before that, the stored JSON is parsed. The IOException comes from that parsing.
        return delegate.getAccuracySymbol();
    }

    /**
     * The {@link AutoPanMode} the MapView should use.
     * Default is {@link AutoPanMode#OFF}.
     *
     * @return the auto pan mode
     */
    public LocationDisplayManager.AutoPanMode getAutoPanMode() {
        return delegate.getAutoPanMode();
    }

    /**
     * The symbol that is used to mark the moving direction of the user.
     *
     * @return the course symbol
     */
    public MarkerSymbol getCourseSymbol() throws IOException {
        return delegate.getCourseSymbol();
    }

    /**
     * The symbol that is used to mark the actual GPS location.
     *
     * @return the default symbol
     */
    public MarkerSymbol getDefaultSymbol() throws IOException {
        return delegate.getDefaultSymbol();
    }

    /**
     * The symbol that is used to mark the device heading.
     *
     * @return the heading symbol
     */
    public MarkerSymbol getHeadingSymbol() throws IOException {
        return delegate.getHeadingSymbol();
    }

    /**
     * The last known location received, or null if there is none.
     *
     * @return the location
     */
    public Location getLocation() {
        // Returns a copy, so changing it does not move the displayed location. When no current fix
        // is held, it returns a copy of the fallback location (the last fix before clearing, or a
        // provider's last known fix).
        return delegate.getLocation();
    }

    /**
     * The {@link MarkerSymbol symbol} that is used while the GPS location has not been found yet.
     *
     * @return the location acquiring symbol
     */
    public MarkerSymbol getLocationAcquiringSymbol() throws IOException {
        // Always parsed from the stored JSON, never read from native code.
        return delegate.getLocationAcquiringSymbol();
    }

    /**
     * The location filter callback used for filtering location updates.
     * @return a {@link com.esri.android.map.LocationDisplayManager.LocationFilterCallback}
     */
    public LocationFilterCallback getLocationFilterCallback() {
        return delegate.getLocationFilterCallback();
    }

    /**
     * The last location listener that was registered with this
     * {@link LocationDisplayManager}, or null if none.
     *
     * @return the location listener
     */
    public LocationListener getLocationListener() {
        return delegate.getLocationListener();
    }

    /**
     * How much the navigation point should point to the location accuracy
     * compared to device's height as a factor from 0 to 1. Default is 0.125.
     *
     * @return the navigation point height factor
     */
    public float getNavigationPointHeightFactor() {
        return delegate.getNavigationPointHeightFactor();
    }

    /**
     * The opacity of the GPS symbols.
     *
     * @return a float value
     */
    public float getOpacity() {
        // After initialization this round-trips through the native 0-255 alpha. A set opacity of
        // 0.5 is stored as 127 and reads back as 127/255, about 0.498.
        return delegate.getOpacity();
    }

    /**
     * The symbol that is used to mark recorded pings.
     *
     * @return the ping symbol
     */
    public MarkerSymbol getPingSymbol() throws IOException {
        return delegate.getPingSymbol();
    }

    /**
     * The last known location as a point in the map's spatial reference, or
     * null if there is none.
     *
     * @return the point
     */
    public Point getPoint() {
        // The location is projected from WGS84 (4326) into the map's spatial reference when the
        // map has one with a different ID. Otherwise the point holds longitude as x and latitude
        // as y.
        return delegate.getPoint();
    }

    /**
     * By how much should the map extent grow when the actual GPS location
     * cannot fit into the circular location accuracy indicator because it is
     * too close to the viewing perimeter of the map, as a factor from 0 to 1.
     * Default is 0.5.
     *
     * @return the wander extent factor
     */
    public float getWanderExtentFactor() {
        return delegate.getWanderExtentFactor();
    }

    /**
     * Enables or disables the circle around the location that identifies the
     * accuracy of the GPS fix. Default is true.
     *
     * @return true if accuracy circle to be shown
     */
    public boolean isAccuracyCircleOn() {
        return delegate.isAccuracyCircleOn();
    }

    /**
     * Determines if the network location provider is used in addition to the
     * GPS for the {@link MapView} associated with this
     * {@link LocationDisplayManager}.
     *
     * @return true if network location-determination is allowed
     */
    public boolean isAllowNetworkLocation() {
        return delegate.isAllowNetworkLocation();
    }

    /**
     * Enables or disables showing the actual GPS location on the map. Default
     * is true.
     *
     * @return true if location symbol to be shown
     */
    public boolean isShowLocation() {
        return delegate.isShowLocation();
    }

    /**
     * Enables or disables showing the recorded pings on the map. Default is
     * true.
     *
     * @return true if pings to be shown
     */
    public boolean isShowPings() {
        return delegate.isShowPings();
    }

    /**
     * Whether the location display has been started.
     *
     * @return true if the location display is started
     */
    public boolean isStarted() {
        return delegate.isStarted();
    }

    /**
     * Given a world coordinate x, y; zIndex, return whether GPS graphics were
     * at this scene point.
     *
     * @param x
     *            A world coordinate
     * @param y
     *            A world coordinate
     * @param zIndex
     *            The z index
     * @return true or false depending on whether something is located at the
     *         given point
     */
    public boolean isSymbolFound(float x, float y, int zIndex) {
        // Always false until start has initialized the native side.
        return delegate.isSymbolFound(x, y, zIndex);
    }

    /**
     * Whether the symbol used to display the location is based on the current
     * movement of the device. Default is on.
     *
     * @return useCourseOnMove whether to display a course marker symbol when moving, instead of a standard location symbol
     *
     */
    public boolean isUseCourseSymbolOnMovement() {
        return delegate.isUseCourseSymbolOnMovement();
    }

    /**
     * Native bridge. Every handle is the map view's nativeMap.handle, supplied by the delegate,
     * and symbols cross as JSON strings.
     */
    native String nativeGetAccuracySymbol(long handle);

    /**
     * Alpha here is an integer from 0 to 255, converted from the 0-1 opacity by the delegate.
     */
    native int nativeGetAlpha(long handle);

    /**
     * Returns an AutoPanMode value, which the delegate turns back into a constant by ordinal.
     */
    native int nativeGetAutoPanMode(long handle);

    native String nativeGetCourseSymbol(long handle);

    native String nativeGetDefaultSymbol(long handle);

    native String nativeGetHeadingSymbol(long handle);

    native float nativeGetNavigationPointHeightFactor(long handle);

    native String nativeGetPingSymbol(long handle);

    native boolean nativeGetShowsAccuracy(long handle);

    native boolean nativeGetShowsLocation(long handle);

    native boolean nativeGetShowsPing(long handle);

    native float nativeGetWanderExtentFactor(long handle);

    native boolean nativeIsSymbolFound(long handle, float x, float y, int zIndex);

    /**
     * Called only once, on the first successful start. All three symbol arguments receive the
     * location acquiring symbol until the first fix arrives.
     */
    native void nativeLocationDisplayManagerInitialize(long handle, String defaultSymbol, String courseSymbol,
            String headingSymbol, int autoPanMode, float navigationPointHeightFactor, float wanderExtentFactor,
            int alpha, boolean showPings, boolean showAccuracy, boolean showLocation);

    native void nativeSetAccuracySymbol(long handle, String symbolJson);

    native void nativeSetAlpha(long handle, int alpha);

    native void nativeSetAutoPanMode(long handle, int autoPanMode);

    native void nativeSetCourseSymbol(long handle, String symbolJson);

    native void nativeSetDefaultSymbol(long handle, String symbolJson);

    native void nativeSetHeadingSymbol(long handle, String symbolJson);

    native void nativeSetNavigationPointHeightFactor(long handle, float factor);

    native void nativeSetPingSymbol(long handle, String symbolJson);

    native void nativeSetShowsAccuracy(long handle, boolean showAccuracy);

    native void nativeSetShowsLocation(long handle, boolean showLocation);

    native void nativeSetShowsPing(long handle, boolean showPings);

    native void nativeSetWanderExtentFactor(long handle, float factor);

    native void nativeStop(long handle);

    /**
     * Heading is in degrees in [0, 360).
     */
    native void nativeUpdateHeading(long handle, float heading);

    /**
     * Speed arrives as 0 when neither the course symbol nor NAVIGATION auto pan is in use.
     */
    native void nativeUpdateLocation(long handle, double longitude, double latitude, double accuracy, double bearing,
            double speed);

    /**
     * Pause location updates and show the location acquiring symbol until resumed.
     */
    public void pause() {
        // Does nothing unless started. The current fix becomes the fallback location that
        // getLocation still returns.
        delegate.pause();
    }

    /**
     * Resume location updates if the location display has been started.
     */
    public void resume() {
        // Requests network updates (if allowed) and then GPS updates. Each request first reports
        // that provider's last known fix, if any, to the display and the listener.
        delegate.resume();
    }

    /**
     * Enables or disables the circle around the GPS location that identifies
     * the accuracy of the GPS fix. Default is true.
     *
     * @param isAccuracyCircleOn true if accuracy circle will be turned on, false
     *                           to turn it off
     */
    public void setAccuracyCircleOn(boolean isAccuracyCircleOn) {
        delegate.setAccuracyCircleOn(isAccuracyCircleOn);
    }

    /**
     * Optionally, change the symbol used to represent the accuracy indicator
     * for GPS.
     *
     * @param symbol the new fill symbol for the GPS accuracy indicator
     */
    public void setAccuracySymbol(FillSymbol symbol) {
        // A null symbol is ignored. Otherwise the symbol is applied immediately if the native side
        // is initialized, or on the first start if not.
        delegate.setAccuracySymbol(symbol);
    }

    /**
     * Optionally, set to allow the network location provider to be used in
     * addition to the GPS. The default value is true.
     *
     * @param allowNetwork true if network location is to be used to position map
     *
     */
    public void setAllowNetworkLocation(boolean allowNetwork) {
        // Only read when start or resume requests updates, so a change takes effect from then on.
        delegate.setAllowNetworkLocation(allowNetwork);
    }

    /**
     * Change the way the device location is used to animate the map. The
     * default value is {@link LocationDisplayManager.AutoPanMode#OFF}.
     * <p>
     * Other values include
     * {@link LocationDisplayManager.AutoPanMode#LOCATION}, {@link LocationDisplayManager.AutoPanMode#NAVIGATION}, and also
     * {@link LocationDisplayManager.AutoPanMode#COMPASS}, which uses the device compass heading.
     * </p>
     *
     * @param mode a {@link com.esri.android.map.LocationDisplayManager.AutoPanMode}
     */
    public void setAutoPanMode(LocationDisplayManager.AutoPanMode mode) {
        // Before initialization the mode is only stored, and start registers the compass sensors.
        // Switching away from COMPASS leaves the sensors registered until pause or stop.
        delegate.setAutoPanMode(mode);
    }

    /**
     * Change the symbol used to display the direction of motion for navigation
     * purposes.
     *
     * @param symbol the new symbol showing the direction of motion
     */
    public void setCourseSymbol(MarkerSymbol symbol) {
        delegate.setCourseSymbol(symbol);
    }

    /**
     * Change the symbol used to represent the marker for the GPS location.
     *
     * @param symbol a marker symbol
     */
    public void setDefaultSymbol(MarkerSymbol symbol) {
        // If the native side is initialized, the symbol is pushed at once, even while the
        // acquiring symbol is showing. Otherwise the first fix installs it.
        delegate.setDefaultSymbol(symbol);
    }

    /**
     * Change the symbol used to represent the device heading.
     *
     * @param symbol marker symbol
     */
    public void setHeadingSymbol(MarkerSymbol symbol) {
        delegate.setHeadingSymbol(symbol);
    }

    /**
     * Enables or disables showing the actual GPS location on the map. Default
     * is true.
     *
     * @param isShowLocation true-show location, false- hide location
     */
    public void setShowLocation(boolean isShowLocation) {
        delegate.setShowLocation(isShowLocation);
    }

    /**
     * Enables or disables showing the recorded pings on the map. Default is
     * true.
     *
     * @param isShowPings true if pings will be shown, false to hide them
     */
    public void setShowPings(boolean isShowPings) {
        delegate.setShowPings(isShowPings);
    }

    /**
     * Change whether the symbol used to display the location is based on the
     * current movement of the device. Default is on.
     *
     * @param useCourseOnMove whether to display a course marker symbol when moving
     */
    public void setUseCourseSymbolOnMovement(boolean useCourseOnMove) {
        // When off and auto pan is not NAVIGATION, speed is sent to native code as 0.
        delegate.setUseCourseSymbolOnMovement(useCourseOnMove);
    }

    /**
     * Optionally, change the symbol used to represent the ping marker for GPS.
     *
     * @param pingMarkerSymbol a new symbol defining a ping location
     */
    public void setPingSymbol(MarkerSymbol pingMarkerSymbol) {
        delegate.setPingSymbol(pingMarkerSymbol);
    }

    /**
     * Optionally, change the symbol used to represent the location symbol while
     * awaiting a GPS location update.
     *
     * @param symbol GPS location symbol used while awaiting location data
     */
    public void setLocationAcquiringSymbol(MarkerSymbol symbol) {
        // Only stored. It takes effect at the next native initialization or the next time the
        // location is cleared, not on the current display.
        delegate.setLocationAcquiringSymbol(symbol);
    }

	/**
	 * Optionally, set the callback for filtering out which location updates
	 * to change the displayed geometry.
	 *
	 * @param callback The callback used for filtering out location updates.
	 */
    public void setLocationFilterCallback(LocationFilterCallback callback) {
        // Takes effect on the next location update. Passing null restores the built-in filter.
        delegate.setLocationFilterCallback(callback);
    }

    /**
     * Add a location listener which will receive location change updates.
     *
     * @param locationListener location listener for receiving updates
     */
    public void setLocationListener(LocationListener locationListener) {
        // Only one listener is held, and a new call replaces the previous one. It also receives
        // fallback locations, with speed and bearing set to 0.
        delegate.setLocationListener(locationListener);
    }

    /**
     * How much the navigation point should point to the location accuracy
     * compared to device's height as a factor from 0 to 1. See
     * {@link #getNavigationPointHeightFactor()} for more detail.
     *
     * @param navigationPointHeightFactor The height factor.
     */
    public void setNavigationPointHeightFactor(float navigationPointHeightFactor) {
        // Clamped to [0, 1], so 1.5 is stored as 1.
        delegate.setNavigationPointHeightFactor(navigationPointHeightFactor);
    }

    /**
     * The opacity of the GPS symbols. 0 is completely transparent and 1 is opaque.
     *
     * @param alpha a float value
     */
    public void setOpacity(float alpha) {
        // Clamped to [0, 1], then sent to native code as alpha truncated to 0-255.
        delegate.setOpacity(alpha);
    }

    /**
     * By how much should the map extent grow when the actual GPS location
     * cannot fit into the circular location accuracy indicator because it is
     * too close to the viewing perimeter of the map. See
     * {@link #getWanderExtentFactor()} for more detail.
     *
     * @param factor Represents by how much the map extent should grow.
     */
    public void setWanderExtentFactor(float factor) {
        // Clamped to [0, 1]; for example, -0.2 is stored as 0.
        delegate.setWanderExtentFactor(factor);
    }

    /**
     * Start displaying the location.
     */
    public void start() {
        // Does nothing if already started or if the map view is recycled. If neither the GPS nor
        // the network provider is enabled, it logs and returns. If the map is not loaded yet, it
        // only marks a pending start on the map view.
        delegate.start();
    }

    /**
     * Stop the location display.
     */
    public void stop() {
        // Native initialization is kept, so a later start skips it and reuses the current
        // settings.
        delegate.stop();
    }
}
