/*
 * Drives a dynamic map service layer against StandInServer's LandRecords map service under
 * Robolectric. It checks what the layer reads when it initializes, its legend and popup info, and
 * the images it exports once a map view lays it out. Initialization and image fetching finish off
 * the test thread, so every check that depends on them first goes through await. await polls a
 * condition while idling the main looper so that posted callbacks run. nextImage builds on await
 * by waiting for a last image that is a different array from a given earlier one, and count
 * tallies exact ARGB matches to tell which sublayers were drawn.
 */
package com.esri.android.map.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Legend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** A dynamic map service layer over the stand-in's LandRecords map service. */
@RunWith(RobolectricTestRunner.class)
public class DynamicMapServiceLayerTest {

	/**
	 * Base of every service URL here; getQueryUrl(1) is expected to equal this base plus
	 * LandRecords/MapServer/1.
	 */
	private static final String SERVICES = StandInServer.http() + "/gis/rest/services/";

	@Test
	public void initializesListsSublayersReadsItsLegendAndExportsAnImage() throws Exception {
		final ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(SERVICES + "LandRecords/MapServer");
		// This constructor starts initialization by itself, so nothing below is valid until
		// isInitialized turns true, which await waits for up to 10 seconds.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return layer.isInitialized();
			}
		});
		assertEquals("Land records", layer.getName());
		assertEquals(102100, layer.getDefaultSpatialReference().getID());
		assertTrue(layer.isDynamicLayersSupported());
		assertEquals(Arrays.asList("Survey beacons", "Parcels"), names(layer.getLayers()));
		assertEquals(SERVICES + "LandRecords/MapServer/1", layer.getQueryUrl(1));

		// retrieveLegendInfo returns true once the legend is read; the entries are then held on
		// each sublayer from getAllLayers, with index 1 being Parcels and index 0 Survey beacons.
		assertTrue(layer.retrieveLegendInfo());
		List<Legend> parcels = layer.getAllLayers()[1].getLegend();
		assertEquals("Up to 0.5 ha", parcels.get(0).getLabel());
		assertEquals("2 to 10 ha", parcels.get(2).getLabel());
		// The swatch bytes are decoded as an image so that its width and the colour at its centre
		// pixel (10, 10) can be checked.
		BufferedImage swatch = ImageIO.read(new ByteArrayInputStream(parcels.get(2).getImageData()));
		assertEquals(20, swatch.getWidth());
		assertEquals(0xffa83800, swatch.getRGB(10, 10)); // the class's fill colour
		assertEquals(1, layer.getAllLayers()[0].getLegend().size());

		ArcGISPopupInfo popup = (ArcGISPopupInfo) layer.createPopupInfo(1, null).get(10, TimeUnit.SECONDS);
		assertEquals("File number", popup.getFieldInfos().get("PARCEL_NO").getLabel());
		// A second request for the same sublayer must give the same labels; the note says the
		// layer info is then served from a cache.
		popup = (ArcGISPopupInfo) layer.createPopupInfo(1, null).get(10, TimeUnit.SECONDS); // layer info cached
		assertEquals("File number", popup.getFieldInfos().get("PARCEL_NO").getLabel());

		// on a map view of 320 by 240 pixels: the map view asks the layer for its image
		MapView map = new MapView(RuntimeEnvironment.getApplication(), SpatialReference.create(102100),
				new Envelope(823700, 1172600, 828400, 1184700));
		map.addLayer(layer);
		map.layout(0, 0, 320, 240);
		// Passing null as the earlier image means any first export ends the wait.
		BufferedImage image = nextImage(layer, null);
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		assertTrue(count(image, 0xffa80000) > 0); // beacons
		// Only fully transparent black pixels equal 0, so any count below 76800 (320 times 240)
		// shows that something was drawn.
		assertTrue(count(image, 0) < 320 * 240); // parcels

		// hiding the beacons leaves them out of the export
		byte[] before = layer.getLastImage();
		// The earlier bytes are kept so that nextImage waits for a new array rather than returning
		// the old one; refresh follows setVisible to request the new export.
		layer.getAllLayers()[0].setVisible(false);
		layer.refresh();
		image = nextImage(layer, before);
		// Not one pixel has the beacon colour, while the parcels still draw.
		assertEquals(0, count(image, 0xffa80000));
		assertTrue(count(image, 0) < 320 * 240);
	}

	@Test
	public void aServiceThatFailsToLoadGivesTheFailedStatus() {
		// An unknown service name and a path outside the services root both give the generic
		// loading failure, while the secured service gives a status of its own.
		assertEquals(STATUS.LAYER_LOADING_FAILED, failedStatus(SERVICES + "Nowhere/MapServer"));
		assertEquals(STATUS.LAYER_LOADING_FAILED, failedStatus(StandInServer.http() + "/no-service"));
		// a secured service without credentials
		assertEquals(STATUS.INVALID_CREDENTIALS, failedStatus(SERVICES + "secure/LandRecords/MapServer"));
	}

	/** The status the layer's listener hears when it initializes, not being asked to at construction. */
	private static STATUS failedStatus(String url) {
		// The false argument keeps the constructor from initializing, so the listener is attached
		// before initLayer runs synchronously; exactly one status, the failing one, is expected.
		ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(url, null, null, false);
		final List<STATUS> heard = new ArrayList<STATUS>();
		layer.setOnStatusChangedListener(new OnStatusChangedListener() {
			public void onStatusChanged(Object source, STATUS status) {
				heard.add(status);
			}
		});
		layer.initLayer();
		assertFalse(layer.isInitialized());
		assertEquals(1, heard.size());
		return heard.get(0);
	}

	private static BufferedImage nextImage(final ArcGISDynamicMapServiceLayer layer, final byte[] previous)
			throws Exception {
		// Two conditions: some image exists, and it is not the same array as previous.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return layer.getLastImage() != null && layer.getLastImage() != previous;
			}
		});
		assertNotSame(previous, layer.getLastImage());
		return ImageIO.read(new ByteArrayInputStream(layer.getLastImage()));
	}

	/**
	 * Matches the packed ARGB int exactly, alpha included, so 0 counts only fully transparent
	 * black pixels.
	 */
	private static int count(BufferedImage image, int argb) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) == argb)
					n++;
		return n;
	}

	private static List<String> names(ArcGISLayerInfo[] layers) {
		List<String> names = new ArrayList<String>();
		for (ArcGISLayerInfo layer : layers)
			names.add(layer.getName());
		return names;
	}

	/** Runs the main looper until the condition holds; 10 s at most. */
	static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is checked before each idle, so a condition that never holds fails with
		// "timed out" after about 10 seconds instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs callbacks posted to the main looper; the short sleep gives the layer's
			// other threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
