package com.esri.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.android.map.LocationDisplayManager.LocationFilterCallback;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.io.IOException;

/**
 * Delegate portion of GPS Overlay used to mark and display the current location
 */
class LocationDisplayDelegate implements SensorEventListener {
	
	/* icon file names */
    private static final String LOCATION_ICON = "sdk_gps_location.png";
    private static final String LOCATION_GREY_ICON = "sdk_gps_locationgrey.png";
    private static final String NAVIGATION_ICON = "sdk_gps_navigation.png";
    private static final String COMPASS_ICON = "sdk_gps_compass.png";
    
    /* density based drawable directories */
    private static final String MDPI_DIR = "mdpi";
    private static final String HDPI_DIR = "hdpi";
    private static final String XHDPI_DIR = "xhdpi";
    private static final String XXHDPI_DIR = "xxhdpi";
    
    /* location providers */
    final static int GPS_PROVIDER_INDEX = 0;
    final static int NETWORK_PROVIDER_INDEX = 1;
    
    /* locationmanager update constants */
    final static double MIN_ACCURACY_THRESHOLD = 10.0; // 10 meters
	final static double ACCURACY_FACTOR = 3.0; // last accuracy multiplied by this factor less than current accuracy means stale fix
	final static long STALE_FIX_MILLIS = 30000; // 30000 millis means 30 seconds until stale fix can be overwritten by new one
    
	/* last heading stored for use in filtering very small changes in compass heading */
	private float lastHeading;

	/* magnetometer heading */
	private float heading;
	
	/* flag for whether use network provider of gps position */
	private boolean useNetworkLocation;
	
	/* min updates for location manager */
	private int minTime;
	private int minDistance;
	
	/* symbologies */
	private String locationAcquiringSymbolJson;
	private String accuracySymbolJson;
	private String pingSymbolJson;
	
	/* owning manager */
	final LocationDisplayManager manager;
	
	/* serialized symbols as JSON */
	String defaultSymbolJson;
	String courseSymbolJson;
	String headingSymbolJson;
	
	/* field relating to accelerometer/mag heading updates */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private boolean sensorsRegistered;
	
	/* state storage */
    private boolean started;
    private boolean symbolsInitialized;
	
	/* native control storage */
	private boolean showPings;
	private boolean showAccuracy;
	private boolean showLocation;
	private boolean useCourseSymbolOnMovement;
	private AutoPanMode autoPanMode;
	private float opacity;
	private float wanderExtentFactor;
	private float navigationPointHeightFactor;
	
	/* location related */
	LocationManager locationManager;
    Location currentLocation;
    private Location fallbackLocation;
    
    /* notification related */
    LocationListener locationListener;
    private GpsListener gpsListener;
    
    LocationFilterCallback locationFilterCallback;
	
    /* map view instance this delegate is associated */
    MapView mapView;

	/* arrays for last accel(0) and mag(1) values */
	private float[] accelerometerValues = new float[3];
	private float[] magnetometerValues = new float[3];

	/* rotation matrix */
	private float[] rotationMatrix = new float[9];
	
	/* inclination matrix */
	private float[] inclinationMatrix = new float[9];
	
	/* last orientation angles */
	private float[] orientationValues = new float[3];
	
	/* radians to degrees constant */
	final float radiansToDegrees = (float) (180 / Math.PI);

    /**
     * Create a new {@link LocationDisplayDelegate} for the specified {@link MapView}.
     * Loads the default location symbology for the screen density.
     *
     * @param manager the {@link LocationDisplayManager} the delegate is associated with
     * @param mapView the {@link MapView} the manager is associated with
     */
	public LocationDisplayDelegate(LocationDisplayManager manager, MapView mapView) {
		this.manager = manager;
        this.useNetworkLocation = true;
        this.minTime = 100;
        this.minDistance = 0;
        
        this.locationManager = null;
        this.sensorManager = null;
        this.sensorsRegistered = false;
        
        this.started = false;
        this.symbolsInitialized = false;
        
        this.showPings = true;
        this.showAccuracy = true;
        this.showLocation = true;
        this.useCourseSymbolOnMovement = true;
        this.autoPanMode = AutoPanMode.OFF;
        this.opacity = 1.0f;
        this.wanderExtentFactor = 0.5f;
        this.navigationPointHeightFactor = 0.125f;

        this.locationListener = null;
        this.gpsListener = null;

        this.locationFilterCallback = null;
        
        this.mapView = mapView;
        
		// locationManager was set to null just above, so the service is always resolved here.
		if((this.locationManager == null)) {
			locationManager = (LocationManager)mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
		
		// Get an instance of the SensorManager to work with the magnetometer.
		if (sensorManager == null) {
			sensorManager = (SensorManager) mapView.getContext().getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		
		// determine which resources to load by density
		WindowManager windowManager = (WindowManager) this.mapView.getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		StringBuilder iconPath = new StringBuilder("/com/esri/android/map/res/");
		// Density buckets: 160 dpi and below use mdpi, up to 240 hdpi, up to 320 xhdpi, and
		// anything higher xxhdpi.
		if (metrics.densityDpi <= 160) {
			iconPath.append(MDPI_DIR);
		} else if (metrics.densityDpi <= 240) {
			iconPath.append(HDPI_DIR);
		} else if (metrics.densityDpi <= 320) {
			iconPath.append(XHDPI_DIR);
		} else {
			iconPath.append(XXHDPI_DIR);
		}
		
		// use default symbol resources if none specified
		String iconDirectory = iconPath.append("/").toString();
		// Each default symbol is serialized to JSON once here. A failure is only logged, and any
		// symbol not yet loaded stays null.
		try {
			locationAcquiringSymbolJson = new PictureMarkerSymbol(
					Drawable.createFromStream(
		                    manager.getClass().getResourceAsStream(iconDirectory + LOCATION_GREY_ICON), null)).toJson();
			defaultSymbolJson = new PictureMarkerSymbol(
					Drawable.createFromStream(
		                    manager.getClass().getResourceAsStream(iconDirectory + LOCATION_ICON), null)).toJson();
			courseSymbolJson = new PictureMarkerSymbol(
					Drawable.createFromStream(
		                    manager.getClass().getResourceAsStream(iconDirectory + NAVIGATION_ICON), null)).toJson();
			headingSymbolJson = new PictureMarkerSymbol(
					Drawable.createFromStream(
		                    manager.getClass().getResourceAsStream(iconDirectory + COMPASS_ICON), null)).toJson();
 		} catch (Exception e) {
			Log.w("ArcGIS", "LocationDisplayManager failed to initialize the default symbology.");
		}
	}

	/**
	 * Register listener for accelerometer and magnetometer changes.
	 */
	private void registerSensors() {
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		sensorsRegistered = true;
	}
	
	/**
	 * Unregister listener for accelerometer and magnetometer changes.
	 */
	private void unregisterSensors() {
		sensorManager.unregisterListener(this);
		sensorsRegistered = false;
	}
	
	/**
	 * Clears the current location and sets the fallback location to be the current location. Sets the symbology to back to the location
	 * acquiring symbol to make it clear that the location can't be obtained via any providers.
	 */
	final void clearLocation() {
		// Keeps the last fix so getLocation can still return it after clearing.
		fallbackLocation = currentLocation;
		currentLocation = null;
		
		// All three slots show the acquiring symbol. GpsListener restores the real symbols on the
		// next accepted fix.
		manager.nativeSetDefaultSymbol(mapView.nativeMap.handle, locationAcquiringSymbolJson);
		manager.nativeSetCourseSymbol(mapView.nativeMap.handle, locationAcquiringSymbolJson);
		manager.nativeSetHeadingSymbol(mapView.nativeMap.handle, locationAcquiringSymbolJson);
	}

	/**
	 * Clamp function. The new float value to be clamped between minimum and maximum float value.
	 * 
	 * @param newFloat The new float.
	 * @param min The float to compare.
	 * @param max The float to compare.
	 * @return the clamped value
	 */
	private float clamp(float newFloat, float min, float max) {
		if (newFloat < min) {
			return min;
		} else if (newFloat > max) {
			return max;
		} else {
			return newFloat;
		}
	}
	
	/**
	 * Takes the properties of a {@link Location} and turns them into the type expected by the native code, then
	 * passes that into the native code.
	 *
	 * @param loc a location returned by a provider
	 */
	void updateNativeLocation(Location loc) {
		double longitude = loc.getLongitude();
		double latitude = loc.getLatitude();
		double accuracy = loc.getAccuracy();
		double bearing = loc.getBearing();
		double speed = loc.getSpeed();

		// Speed only matters for the course symbol and NAVIGATION auto pan.
		if ((!useCourseSymbolOnMovement) && (autoPanMode != AutoPanMode.NAVIGATION)) {
			// no need for speed if neither the course symbol nor navigation mode is used
			speed = 0.0;
		}

		manager.nativeUpdateLocation(mapView.nativeMap.handle, longitude, latitude, accuracy, bearing, speed);
	}
	
	/**
	 * Gets a float value from an int value.
	 * 
	 * @param value the integer to mark as a percent
	 * @return the opacity in the range [0, 1]
	 */
	private float alphaFromValue(int value) {
		// map alpha in the range [0, 255] back to an opacity in [0, 1]
		return value / 255.0f;
	}
	
	/**
	 * Gets an int value from a floating point value.
	 * @param value the opacity in the range [0, 1]
	 * @return the alpha value
	 */
	private int toAlpha(float value) {
		// alpha value in map will be 0-255; value is in range [0, 1] and the result is truncated
		return (int) (value * 255.0f);
	}
	
	/**
	 * Called the very first time the native map is initialized. Expects the default symbols to have been initialized, with or without
	 * symbols serialized from user input.
	 */
	private void initializeNative() {
		/* Since there is most likely no location fix yet, use the acquiring symbol in all cases. Location updates will set the 
		 * appropriate symbol after the first fix. */
		String acquiringSymbol = locationAcquiringSymbolJson;
		// The three symbol slots all receive the acquiring symbol, because no fix is usually
		// available yet.
		manager.nativeLocationDisplayManagerInitialize(
				mapView.nativeMap.handle, 
				acquiringSymbol, 
				acquiringSymbol,
				acquiringSymbol,
				autoPanMode.getValue(), 
				navigationPointHeightFactor,
				wanderExtentFactor,
				toAlpha(opacity),
				showPings, 
				showAccuracy, 
				showLocation);
		
		// only set the accuracy symbol if the caller set a custom accuracy symbol
		if (accuracySymbolJson != null) {
			manager.nativeSetAccuracySymbol(mapView.nativeMap.handle, accuracySymbolJson);
		}
		
		// only set the ping symbol if the caller set a custom ping symbol
		if (pingSymbolJson != null) {
			manager.nativeSetPingSymbol(mapView.nativeMap.handle, pingSymbolJson);
		}
		
		// From here on, getters read native state and setters push changes immediately.
		symbolsInitialized = true;
	}
	
	/**
	 * Starts providing location data.
	 */
	public void start() {
		if ((mapView != null && !mapView.isRecycled()) && !isStarted()) {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && 
            		!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Log.w("ArcGIS", "LocationDisplayManager cannot be started unless location settings are enabled.");
				return;
			} else if (!mapView.isLoaded()) {
				// start once the map has loaded
				mapView.pendingLocationDisplayStart = true;
				return;
			}

			// Initialization runs only once. If it fails, start returns before started is set, so
			// a later call can retry.
			try {
				// listener and symbols must be set before starting
				if (!symbolsInitialized) {
					try {
						initializeNative();
					} catch (Exception e) {
						Log.e("ArcGIS", 
								"There was a problem initializing the GPS. One or more of the symbols could not be serialized to JSON");
						return;
					}
				}
	
				if (gpsListener == null) {
					// Must exist before requestLocationUpdates, which registers it with the
					// LocationManager.
					gpsListener = new GpsListener(this);
				}
	
				started = true;
	
				// If network location is allowed, use the network provider first.
				if (useNetworkLocation) {
					// The network request runs first and the GPS request second. Each one replaces
					// fallbackLocation when its provider has a last known fix, so a GPS fix wins.
					requestLocationUpdates(NETWORK_PROVIDER_INDEX);
				}
	
				// Next, use the last known gps location and request gps updates.
				requestLocationUpdates(GPS_PROVIDER_INDEX);
				
				// If auto pan mode is set to compass, register listener for changes to the device compass heading.
				if (autoPanMode == AutoPanMode.COMPASS && !sensorsRegistered) {
					registerSensors();
				}
			}catch (NullPointerException ex){
				// this will happen on background location update when map view is disposed
				if ((mapView == null) || (mapView.isRecycled()))
						return;
				throw ex;
			}
		}
	}

	/**
	 * Sets the opacity used to display graphics in the location manager's
	 * graphics layer.
	 * 
	 * @param alpha The opacity. 0 is completely transparent and 1 is opaque.
	 */
	public void setOpacity(float alpha) {
		opacity = clamp(alpha, 0.0f, 1.0f);
		
		if (symbolsInitialized) {
			manager.nativeSetAlpha(mapView.nativeMap.handle, toAlpha(opacity));
		}
	}

	/**
	 * Request location updates for the specified provider.
	 * @param providerIndex the index of the provider to use for updates
	 */
	void requestLocationUpdates(int providerIndex) {
		// Any index other than NETWORK_PROVIDER_INDEX selects GPS.
		String provider = providerIndex == NETWORK_PROVIDER_INDEX ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

		Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
		// Keeps the previous fallback when this provider has no last known fix.
		fallbackLocation = lastKnownLocation == null ? fallbackLocation : lastKnownLocation;
		
		if (fallbackLocation != null) {
			// Speed and bearing are set to 0 on the fallback object itself, so an old fix is not
			// drawn as moving.
			fallbackLocation.setSpeed(0.0f);
			fallbackLocation.setBearing(0.0f);
			
			updateNativeLocation(fallbackLocation);

			if (locationListener != null) {
				locationListener.onLocationChanged(fallbackLocation);
			}
		}

		// LocationManager.requestLocationUpdates throws IllegalArgumentException for a provider
		// the device lacks, so requests go only to providers in getAllProviders().
		if (locationManager.getAllProviders().contains(provider)) {
			// minTime is 100 ms and minDistance is 0, so nearly every fix is delivered.
			locationManager.requestLocationUpdates(provider, minTime, minDistance, gpsListener);
		}
	}

	/**
	 * Optionally, call this to get listened for provider status change and
	 * location change
	 *
	 * @param listener location listener
	 */
	public void setLocationListener(LocationListener listener) {
		this.locationListener = listener;
	}
	
	/**
	 * Change the way the device location is used to animate the map. The
 	 * default value is {@link com.esri.android.map.LocationDisplayManager.AutoPanMode#OFF}.
 	 * <p>
 	 * Other values include
 	 * {@link com.esri.android.map.LocationDisplayManager.AutoPanMode#LOCATION}, {@link com.esri.android.map.LocationDisplayManager.AutoPanMode#NAVIGATION}, and also
 	 * {@link com.esri.android.map.LocationDisplayManager.AutoPanMode#COMPASS}, which uses the device compass heading.
 	 * </p>
	 * @param mode a {@link com.esri.android.map.LocationDisplayManager.AutoPanMode}
	 */
	public void setAutoPanMode(AutoPanMode mode) {
		autoPanMode = mode;
		
		if (symbolsInitialized) {
			manager.nativeSetAutoPanMode(mapView.nativeMap.handle, autoPanMode.getValue());
			
			// If auto pan mode is set to compass on a started display, and we are not already registered to receive magnetometer
			// updates, do so now. Any other mode stops those updates.
			if (mode == AutoPanMode.COMPASS && !sensorsRegistered && isStarted()) {
				registerSensors();
			} else if (mode != AutoPanMode.COMPASS && sensorsRegistered) {
				unregisterSensors();
			}
		}
	}

    /**
     * Set the location filter callback
     * @param callback a {@link LocationFilterCallback}
     *
     */
    public void setLocationFilterCallback(LocationFilterCallback callback) {
        locationFilterCallback = callback;

    }

    /**
	 * Change the symbol used to represent the accuracy indicator for GPS.
	 * 
	 * @param symbol the new fill symbol for the GPS accuracy indicator
	 */
	public void setAccuracySymbol(FillSymbol symbol) {
		if (symbol != null) {
			// Serialized before anything is stored, so a failing toJson leaves the previous symbol
			// in place. It is stored so that initializeNative can apply it later.
			String symbolJson = symbol.toJson();
			if (symbolsInitialized) {
				manager.nativeSetAccuracySymbol(mapView.nativeMap.handle, symbolJson);
			}
			accuracySymbolJson = symbolJson;
		}
	}
	
	/**
	 * Optionally, change the symbol used to represent the location symbol while awaiting a GPS location update.
	 * 
	 * @param symbol GPS location symbol used while awaiting location data
	 */
	public void setLocationAcquiringSymbol(MarkerSymbol symbol) {
		if (symbol != null) {
			// Only stored. It is used by initializeNative and clearLocation.
			locationAcquiringSymbolJson = symbol.toJson();
		}
	}
	
	/**
	 * True if the network location provider is used in addition to the GPS.
	 * 
	 * @param allowNetwork true if network location is to be used to position map
	 */
	public void setAllowNetworkLocation(boolean allowNetwork) {
	    useNetworkLocation = allowNetwork;
	}

	boolean isSymbolFound(float x, float y, int zIndex) {
		// Without a native side there is nothing to hit-test.
		return symbolsInitialized ? manager.nativeIsSymbolFound(mapView.nativeMap.handle, x, y, zIndex) : false;
	}
	
	/**
	 * Resume GPS updates if the service has been started via {@link #start()}.
	 */
	public void resume() {
		if (isStarted()) {

			if (useNetworkLocation) {
				requestLocationUpdates(NETWORK_PROVIDER_INDEX);
			}

			requestLocationUpdates(GPS_PROVIDER_INDEX);

			// The sensorManager null check guards registerSensors, which dereferences it.
			if (sensorManager != null && autoPanMode == AutoPanMode.COMPASS && !sensorsRegistered) {
				registerSensors();
			}
		}
	}
	
	/**
	 * Sets by how much the map extent should grow when the actual GPS location
	 * cannot fit into the circular location accuracy indicator because it is
	 * too close to the viewing perimeter of the map. The value is clamped to
	 * the range from 0 to 1.
	 * 
	 * @param factor Represents by how much the map extent should grow.
	 */
	public void setWanderExtentFactor(float factor) {
		wanderExtentFactor = clamp(factor, 0.0f, 1.0f);
		
		if (symbolsInitialized) {
			manager.nativeSetWanderExtentFactor(mapView.nativeMap.handle, wanderExtentFactor);	
		}
	}

	/**
	 * Change the symbol used to represent the marker for the GPS location.
	 * 
	 * @param symbol
	 *            a marker symbol
	 */
	public void setDefaultSymbol(MarkerSymbol symbol) {
		if (symbol != null) {
			String symbolJson = symbol.toJson();
			if (symbolsInitialized) {
				manager.nativeSetDefaultSymbol(mapView.nativeMap.handle, symbolJson);
			}
			defaultSymbolJson = symbolJson;
		}
	}
	
	/**
	 * Enables or disables showing the recorded pings on the map. Default is
	 * true.
	 * 
	 * @param showPings
	 *            true-on, false-off
	 */
	public void setShowPings(boolean showPings) {
		this.showPings = showPings;
		
		if (symbolsInitialized) {
			manager.nativeSetShowsPing(mapView.nativeMap.handle, this.showPings);
		}
	}
	
	/**
	 * Pause GPS updates if the location manager is running and show the
	 * location acquiring symbol.
	 * <p>
	 * The location listener registered with this manager via
	 * {@link #setLocationListener(LocationListener)} and the manager's opacity
	 * are not changed. To restore displaying the location use {@link #resume()}
	 * </p>
	 */
	public void pause() {
		if (isStarted()) {
	        if (locationManager != null) {
	        	// The same gpsListener instance must be passed to removeUpdates as was registered.
	        	locationManager.removeUpdates(gpsListener);
	        }

	        if (sensorManager != null && sensorsRegistered) {
				unregisterSensors();
			}

	        // Moves the current fix into fallbackLocation and shows the acquiring symbol.
	        clearLocation();
        }
	}
	
	/**
	 * Sets how much the navigation point should point to the location accuracy
	 * compared to device's height. The value is clamped to the range from 0
	 * to 1. Default is 0.125.
	 * 
	 * @param factor a factor controlling the characteristics of the navigation point heading
	 */
	public void setNavigationPointHeightFactor(float factor) {
		navigationPointHeightFactor = clamp(factor, 0, 1);
		
		if (symbolsInitialized) {
			manager.nativeSetNavigationPointHeightFactor(mapView.nativeMap.handle, navigationPointHeightFactor);
		}
	}
	
	/**
	 * Change the symbol used to represent the marker for the GPS location while in navigation
	 * 
	 * @param symbol
	 *            a marker symbol
	 */
	public void setCourseSymbol(MarkerSymbol symbol) {
		if (symbol != null) {
			String symbolJson = symbol.toJson();
			if (symbolsInitialized) {
				manager.nativeSetCourseSymbol(mapView.nativeMap.handle, symbolJson);
			}
			courseSymbolJson = symbolJson;
		}

	}
	
	/**
	 * Enables or disables showing the circle around the location that
	 * identifies the accuracy of the GPS fix. Default is true.
	 * 
	 * @param isAccuracyCircleOn
	 *            If true, accuracy circle will be shown
	 */
	public void setAccuracyCircleOn(boolean isAccuracyCircleOn) {
		this.showAccuracy = isAccuracyCircleOn;

		if (symbolsInitialized) {
			manager.nativeSetShowsAccuracy(mapView.nativeMap.handle, this.showAccuracy);
		}
	}

	/**
	 * Stop the location display.
	 */
	public void stop() {
		if (isStarted()) {
			if (locationManager != null) {
				locationManager.removeUpdates(gpsListener);
			}
			
			if (sensorManager != null && sensorsRegistered) {
				unregisterSensors();
			}
			
			// symbolsInitialized stays true, so a later start reuses the native state without
			// reinitializing.
			manager.nativeStop(mapView.nativeMap.handle);
			started = false;
		}
	}
	
	/**
	 * Change the symbol used to represent the device heading.
	 * 
	 * @param symbol
	 *            a marker symbol
	 */
	public void setHeadingSymbol(MarkerSymbol symbol) {
		if (symbol != null) {
			String symbolJson = symbol.toJson();
			if (symbolsInitialized) {
				manager.nativeSetHeadingSymbol(mapView.nativeMap.handle, symbolJson);
			}
			headingSymbolJson = symbolJson;
		}
	}

	/**
	 * Enables or disables showing the actual GPS location on the map. Default
	 * is true.
	 * 
	 * @param showLocation
	 *            true-show location, false- hide location
	 */
	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
		
		if (symbolsInitialized) {
			manager.nativeSetShowsLocation(mapView.nativeMap.handle, this.showLocation);
		}
	}
	
	/**
	 * The last known location received, or null if there is none.
	 * 
	 * @return Location object
	 */
	public Location getLocation() {
		// Copies are returned, so callers cannot change the held fix.
		return (currentLocation != null ? new Location(currentLocation) : 
			(fallbackLocation != null ? new Location(fallbackLocation) : null));
	}
	
	/**
	 * Optionally, change the symbol used to represent the ping marker for GPS.
	 * 
	 * @param pingMarkerSymbolGps
	 *            a new symbol defining a ping location
	 */
	public void setPingSymbol(MarkerSymbol pingMarkerSymbolGps) {
		if (pingMarkerSymbolGps != null) {
			String symbolJson = pingMarkerSymbolGps.toJson();
			if (symbolsInitialized) {
				manager.nativeSetPingSymbol(mapView.nativeMap.handle, symbolJson);
			}
			pingSymbolJson = symbolJson;
		}
	}
	
	/**
	 * Change whether the symbol used to display the location is based on the
	 * current movement of the device.
	 * 
	 * @param useCourseOnMove
	 *            a boolean value
	 */
	public void setUseCourseSymbolOnMovement(boolean useCourseOnMove) {
		this.useCourseSymbolOnMovement = useCourseOnMove;
	}

	/**
	 * The last known location received as a point, or null if there is none.
	 *
	 * @return a {@link Point} representing the location in the map's spatial reference
	 */
	public Point getPoint() {
		Location lastLocation = getLocation();
		Point location = null;

		if (lastLocation != null) {
			// x is longitude and y is latitude, matching WGS84 ordering.
			location = new Point(lastLocation.getLongitude(), lastLocation.getLatitude());

			// 4326 is WGS84, the spatial reference of the location's coordinates
			if (mapView.getSpatialReference() != null && SpatialReference.WKID_WGS84 != mapView.getSpatialReference().getID()) {
				location = GeometryEngine.project(location.getX(), location.getY(), mapView.getSpatialReference());
			}
		}

		return location;
	}

	/**
	 * The symbol that is used while the GPS location has not been found yet.
	 *
	 * @return the {@link MarkerSymbol} for the user's location while it is still being acquired
	 */
	public MarkerSymbol getLocationAcquiringSymbol() throws IOException {
		return MarkerSymbol.fromJson(locationAcquiringSymbolJson);
	}

	/**
	 * The symbol that is used to mark the actual GPS location.
	 *
	 * @return the default symbol
	 */
	public MarkerSymbol getDefaultSymbol() throws IOException {
		// Once initialized, the symbol is read from native code; before that, from the stored
		// JSON.
		return MarkerSymbol.fromJson(symbolsInitialized ? manager.nativeGetDefaultSymbol(mapView.nativeMap.handle) : defaultSymbolJson);
	}

	/**
	 * The symbol that is used to mark the moving direction of the user.
	 *
	 * @return the course symbol
	 */
	public MarkerSymbol getCourseSymbol() throws IOException {
		return MarkerSymbol.fromJson(symbolsInitialized ? manager.nativeGetCourseSymbol(mapView.nativeMap.handle) : courseSymbolJson);
	}

	/**
	 * The symbol that is used to mark the device heading.
	 *
	 * @return the heading symbol
	 */
	public MarkerSymbol getHeadingSymbol() throws IOException{
		return MarkerSymbol.fromJson(symbolsInitialized ? manager.nativeGetHeadingSymbol(mapView.nativeMap.handle) : headingSymbolJson);
	}

	/**
	 * The symbol that is used to draw the accuracy indicator around the location.
	 *
	 * @return the accuracy symbol
	 */
	public FillSymbol getAccuracySymbol() throws IOException {
		return FillSymbol.fromJson(symbolsInitialized ? manager.nativeGetAccuracySymbol(mapView.nativeMap.handle) : accuracySymbolJson);
	}

	/**
	 * The symbol that is used to mark recorded pings.
	 *
	 * @return the ping symbol
	 */
	public MarkerSymbol getPingSymbol() throws IOException{
		return MarkerSymbol.fromJson(symbolsInitialized ? manager.nativeGetPingSymbol(mapView.nativeMap.handle) : pingSymbolJson);
	}

	/**
	 * Whether the location display has been started.
	 *
	 * @return true if the location display is started
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * The {@link AutoPanMode} the MapView should use.
	 *
	 * Default is {@link AutoPanMode#OFF}.
	 *
	 * @return the auto pan mode
	 */
	public AutoPanMode getAutoPanMode() {
		// Relies on each AutoPanMode value equaling its ordinal.
		return symbolsInitialized ? AutoPanMode.values()[manager.nativeGetAutoPanMode(mapView.nativeMap.handle)] : autoPanMode;
	}

	/**
	 * The last location listener that was registered with this
	 * {@link LocationDisplayManager}, or null if none.
	 *
	 * @return the location listener
	 */
	public LocationListener getLocationListener() {
		return locationListener;
	}

	/**
	 * The location filter callback used for filtering location updates.
	 *
	 * @return a {@link com.esri.android.map.LocationDisplayManager.LocationFilterCallback}
	 */
	public LocationFilterCallback getLocationFilterCallback() {
		return locationFilterCallback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// no-op
	}

	/**
	 * {@inheritDoc}
	 * To update the native component to the new compass value
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();

		float[] currentValues = null;
		switch (sensorType) {
		case Sensor.TYPE_ACCELEROMETER:
			currentValues = accelerometerValues;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			currentValues = magnetometerValues;
			break;
		default:
			return;
		}

		// determine which values to set in the arrays
		for (int i = 0; i < 3; i++) {
			// The values are copied into arrays that persist across events. Until both sensors
			// have reported, one array is all zeros and getRotationMatrix returns false.
			currentValues[i] = event.values[i];
		}
		
		// Calculate the rotation Matrix
        boolean gotRotation = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magnetometerValues);

        if (gotRotation) {
	        // The magnetometer heading values only need to be updated if they were able to be recalculated
        	SensorManager.getOrientation(rotationMatrix, orientationValues);
	
	        // The azimuth is in radians in [-π, π]. After conversion, -90° becomes 270°, giving
	        // [0, 360).
	        heading = radiansToDegrees * orientationValues[0];
			if (heading < 0)
				heading += 360;
	
			// Near the wrap, 359° and 2° give a delta of 357, which is at or above 352.5, so the
			// 3° change is skipped.
			float delta = Math.abs(heading - lastHeading);
	
			// only update on changes of more than 7.5 degrees, also across the
			// 0/360 boundary, otherwise there's a barrage of updates
			if ((delta > 7.5) && (delta < 352.5)) {
				lastHeading = heading;
				manager.nativeUpdateHeading(mapView.nativeMap.handle, heading);
			}
        }
	}

	/**
	 * True if network location-determination is allowed for this
	 * {@link MapView}.
	 *
	 * @return true if the network location provider is used
	 */
	public boolean isAllowNetworkLocation() {
		return useNetworkLocation;
	}
	
	/**
	 * Enables or disables showing the recorded pings on the map. Default is
	 * true.
	 * 
	 * @return true if ping symbol should be shown
	 */
	public boolean isShowPings() {
		return symbolsInitialized ? manager.nativeGetShowsPing(mapView.nativeMap.handle) : showPings;
	}
	
	/**
	 * Enables or disables the circle around the location that identifies the
	 * accuracy of the GPS fix. Default is true.
	 * 
	 * @return true if accuracy circle is showing
	 */
	public boolean isAccuracyCircleOn() {
		return symbolsInitialized ? manager.nativeGetShowsAccuracy(mapView.nativeMap.handle) : showAccuracy;
	}
	
	/**
	 * Enables or disables showing the actual GPS location on the map. Default
	 * is true.
	 * 
	 * @return true if location symbol is showing
	 */
	public boolean isShowLocation() {
		return symbolsInitialized ? manager.nativeGetShowsLocation(mapView.nativeMap.handle) : showLocation;
	}
	
	/**
	 * The dislayed graphics in the location manager's graphics layer are
	 * displayed using this opacity value. 0 is completely transparent and 1 is
	 * opaque
	 * 
	 * 
	 * @return a float representing a percentage
	 */
	public float getOpacity() {
		// Reads back the truncated native alpha, so the result can differ slightly from the
		// opacity that was set.
		return symbolsInitialized ? alphaFromValue(manager.nativeGetAlpha(mapView.nativeMap.handle)) : opacity;
	}
	
	/**
	 * Whether the symbol used to display the location is based on the current
	 * movement of the device.
	 *
	 * @return a boolean that contains whether the map uses the course symbol on movement
	 */
	public boolean isUseCourseSymbolOnMovement() {
		return useCourseSymbolOnMovement;
	}
	
	/**
	 * By how much should the map extent grow when the actual GPS location
	 * cannot fit into the circular location accuracy indicator because it is
	 * too close to the viewing perimeter of the map.
	 *
	 * @return a float representing the factor by how much the map extent grows
	 */
	public float getWanderExtentFactor() {
		return symbolsInitialized ? manager.nativeGetWanderExtentFactor(mapView.nativeMap.handle) : wanderExtentFactor;
	}
	
	/**
	 * How much the navigation point should point to the location accuracy
	 * compared to device's height. Default is 0.125.
	 * 
	 * @return a float representing the factor by which the navigation point graphic should be altered
	 */
	public float getNavigationPointHeightFactor() {
		return symbolsInitialized ? manager.nativeGetNavigationPointHeightFactor(mapView.nativeMap.handle) : navigationPointHeightFactor;
	}

	/**
	 * Stops the location display if it is running.
	 */
	public void shutdown() {
		if (isStarted()) {
			try {
				// Any exception is logged and swallowed, so shutdown never throws.
				stop();
			}
			catch (Exception ex) {
				Log.e("ArcGIS", "Can not shutdown GPS", ex);
			}
		}
	}
	
}
