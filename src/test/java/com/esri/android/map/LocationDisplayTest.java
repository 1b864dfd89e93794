/*
 * Checks a location display on a map view under Robolectric. Setup enables the GPS provider,
 * builds the map and starts the display before the map has loaded, then shows that the start waits
 * until a layer loads the map. Each fix is simulated through the shadow location manager and
 * delivered by idling the main looper. The display's location, point and symbols and the test's
 * own listener are then checked. The second test checks which later fixes replace an earlier one.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * A location display on a web mercator map view, fed by Android's location manager. Native
 * graphics, so the icons' pixels survive the symbols' PNG round trip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationDisplayTest {

	/**
	 * Time of the first fix; later fixes add milliseconds to it.
	 */
	private static final long NOW = 1700000000000L;

	private LocationManager locationManager;
	private MapView map;
	private LocationDisplayManager display;
	/**
	 * Every location the display passes on to the listener set in setup, in order.
	 */
	private final List<Location> heard = new ArrayList<Location>();

	@Before
	public void startOnALoadedMap() {
		Context context = RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// An envelope 10000 units wide on each axis, centred on the origin.
		map = new MapView(context, SpatialReference.create(102100), new Envelope(-5000, -5000, 5000, 5000));
		display = map.getLocationDisplayManager();
		display.setLocationListener(new Listener());

		// Started before any layer is added, so the start is only recorded as pending.
		display.start();
		assertFalse(display.isStarted());
		assertTrue(map.pendingLocationDisplayStart);
		// Adding a layer loads the map, which carries out the pending start.
		map.addLayer(new GroupLayer());
		assertTrue(map.isLoaded());
		assertTrue(display.isStarted());
	}

	@Test
	public void aFixReachesTheDisplayInTheMapsSpatialReference() throws Exception {
		display.setAutoPanMode(AutoPanMode.LOCATION);
		assertEquals(AutoPanMode.LOCATION, display.getAutoPanMode());
		MarkerSymbol acquiring = display.getLocationAcquiringSymbol();
		// Before any fix, the default symbol is the acquiring one.
		Drawable grey = ((PictureMarkerSymbol) acquiring).getDrawable();
		assertEquals(16, grey.getIntrinsicWidth()); // the mdpi icon
		assertEquals(acquiring.toJson(), display.getDefaultSymbol().toJson());

		fix(7.49, 9.06, 5, NOW);
		Location location = display.getLocation();
		assertEquals(7.49, location.getLongitude(), 1e-9);
		assertEquals(9.06, location.getLatitude(), 1e-9);
		Point point = display.getPoint();
		// The expected point comes from the spherical web mercator formulas. x is 6378137 times
		// the longitude in radians. y is 6378137 times ln(tan(π/4 + φ/2)), where φ is the latitude
		// in radians.
		assertEquals(6378137.0 * Math.toRadians(7.49), point.getX(), 1e-6);
		assertEquals(6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(9.06) / 2)), point.getY(), 1e-6);
		// LOCATION auto-pan centres the map on the new point.
		assertEquals(point, map.getCenter());
		assertEquals(1, heard.size());
		// After the first fix, the default symbol is no longer the acquiring one.
		assertNotEquals(acquiring.toJson(), display.getDefaultSymbol().toJson());

		// The JSON round trip gives a separate symbol built from the heading icon.
		PictureMarkerSymbol course = (PictureMarkerSymbol) MarkerSymbol.fromJson(display.getHeadingSymbol().toJson());
		display.setCourseSymbol(course);
		assertEquals(course.toJson(), display.getCourseSymbol().toJson());
		FillSymbol accuracy = FillSymbol.fromJson("{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[0,90,255,60]}");
		display.setAccuracySymbol(accuracy);
		assertEquals(accuracy.toJson(), display.getAccuracySymbol().toJson());
		display.setOpacity(0.5f);
		// 0.5 is kept as an 8-bit alpha: 0.5 × 255 = 127.5, cut down to 127, so 127/255 ≈ 0.498
		// reads back rather than 0.5.
		assertEquals(127 / 255f, display.getOpacity(), 1e-6);
		display.setAutoPanMode(AutoPanMode.OFF);
		assertEquals(AutoPanMode.OFF, display.getAutoPanMode());

		// the compass sensors are listened to only while the compass mode is set on a started display
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		display.setAutoPanMode(AutoPanMode.COMPASS);
		// display.delegate is the object registered with the sensor manager.
		assertTrue(shadowOf(sensors).hasListener(display.delegate));
		display.setAutoPanMode(AutoPanMode.NAVIGATION);
		// Leaving COMPASS unregisters it.
		assertFalse(shadowOf(sensors).hasListener(display.delegate));
		display.stop();
		// On a stopped display, setting COMPASS must not register it again.
		display.setAutoPanMode(AutoPanMode.COMPASS);
		assertFalse(shadowOf(sensors).hasListener(display.delegate));
	}

	@Test
	public void aLessAccurateFixDoesNotReplaceAGoodOne() {
		fix(7.49, 9.06, 5, NOW);
		// A 100 m fix one second after a 5 m fix must be ignored, and the listener must not hear
		// it.
		fix(7.60, 9.10, 100, NOW + 1000);
		assertEquals(7.49, display.getLocation().getLongitude(), 1e-9);
		assertEquals(1, heard.size());

		// A 12 m fix two seconds on is accepted: the location moves and the listener hears it.
		fix(7.50, 9.07, 12, NOW + 2000);
		assertEquals(7.50, display.getLocation().getLongitude(), 1e-9);
		assertEquals(2, heard.size());
	}

	private void fix(double longitude, double latitude, float accuracy, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// Moves the looper clock on by a second before stamping, so each fix's elapsed realtime is
		// later than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// Idling delivers the simulated fix to the display.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records each fix the display forwards; the other callbacks need nothing here.
	 */
	private class Listener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			heard.add(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
