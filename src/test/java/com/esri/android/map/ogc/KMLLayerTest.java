/*
 * Exercises KML layers that StandInServer serves or that are read from files under the test data
 * directory. It checks how placemarks are split into point, line and polygon feature layers. It
 * also checks how a network link becomes a child layer whose request URL is built from the view,
 * how a ground overlay's image is read, and how visibility and refresh spread through the layer
 * tree. Loading runs on each layer's service executor and then posts to the main thread, so finish
 * is called after every step that loads. finish waits for an empty task submitted behind the
 * layer's work and then idles the main looper, while load attaches a status listener before
 * initializing on the executor.
 */
package com.esri.android.map.ogc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.d;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * KML layers over the stand-in's KML files: a document with a folder of placemarks, a network
 * link and a ground overlay, in WGS 1984, on a web mercator map view; a KMZ; a KML without
 * placemarks and a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class KMLLayerTest {

	/**
	 * URL root for the served KML and KMZ files; DATA holds the same files on disk and is read
	 * directly for the sheet bytes and for layers opened by file path.
	 */
	private static final String KML = StandInServer.http() + "/kml/";
	private static final String DATA = "stubs/server/data/kml/";
	private static final SpatialReference WGS84 = SpatialReference.create(4326);
	private static final SpatialReference MERCATOR = SpatialReference.create(102100);

	@Test
	public void folderNetworkLinkAndGroundOverlay() throws Exception {
		// The view is given in WGS84 degrees and projected to web mercator, so the network link's
		// BBOX can be checked against these same degree values below.
		Envelope view = (Envelope) GeometryEngine.project(new Envelope(7.42, 10.47, 7.43, 10.48), WGS84, MERCATOR);
		MapView map = new MapView(RuntimeEnvironment.getApplication(), MERCATOR, view);
		KMLLayer layer = new KMLLayer(KML + "parcels.kml");
		map.addLayer(layer);
		// Each finish drains only the work queued so far, so the reload that follows the first
		// load needs its own call.
		finish(layer);
		finish(layer); // loaded again in the map's spatial reference
		assertTrue(layer.isInitialized());

		// the folder's placemarks, by geometry type, in web mercator and shown
		assertEquals(Geometry.Type.POINT, layer.pointLayer.getGeometryType());
		assertEquals(2, layer.pointLayer.getGraphicIDs().length);
		assertEquals(1, layer.lineLayer.getGraphicIDs().length);
		assertEquals(1, layer.polygonLayer.getGraphicIDs().length);
		Point beacon = (Point) layer.pointLayer.getGraphic(layer.pointLayer.getGraphicIDs()[0]).getGeometry();
		// 826536 is the beacon's x in web mercator, to within 1, which shows the WGS84 placemark
		// was projected.
		assertEquals(826536, beacon.getX(), 1);
		assertEquals("KD/1001", layer.polygonLayer.getGraphic(layer.polygonLayer.getGraphicIDs()[0]).getAttributeValue("name"));
		assertTrue(layer.polygonLayer.isVisible());
		assertVisible(true, layer.pointLayer, layer.lineLayer, layer.polygonLayer);

		// the network link: one child layer, its URL carrying the view and the http query
		assertEquals(1, layer.childLayers.size());
		layer.updateSpatialReferenceStatus(1); // the same spatial reference set again adds no link
		assertEquals(1, layer.childLayers.size());
		KMLLayer link = (KMLLayer) layer.childLayers.get(0);
		assertSame(layer, link.parentLayer);
		assertEquals("Survey beacons", link.getName());
		String url = link.getUrl();
		// The URL keeps the link's base, adds the view as BBOX after '?', then appends the http
		// query with version, kml and language filled in.
		assertTrue(url, url.startsWith(KML + "beacons.kml?BBOX=") && url.endsWith("&version=3.0&kml=2.3&lang=en-us"));
		// The BBOX value runs from the first '=' to the first '&' and is split on commas; from the
		// view envelope (7.42, 10.47, 7.43, 10.48), index 0 is xmin 7.42 and index 3 is ymax
		// 10.48.
		String[] bbox = url.substring(url.indexOf('=') + 1, url.indexOf('&')).split(",");
		assertEquals(7.42, Double.parseDouble(bbox[0]), 1e-9);
		assertEquals(10.48, Double.parseDouble(bbox[3]), 1e-9);
		// The child layer loads on its own executor, so it needs its own finish before its three
		// points can be counted.
		finish(link);
		assertEquals(3, link.pointLayer.getGraphicIDs().length);
		assertVisible(true, link.pointLayer);
		// a link with an empty view format puts its http query after a '?'
		KMLLayer plain = new KMLLayer(KML + "beacons.kml", WGS84, new d(9, "Beacons", KML + "beacons.kml", "", -1,
				"lang=[language]", null, 0), true);
		// The layer is finished, refreshed and finished again, so getUrl reflects a refresh as
		// well as the first load; with an empty view format there is no BBOX, and the filled query
		// follows the '?' directly.
		finish(plain);
		plain.refresh();
		finish(plain);
		assertEquals(KML + "beacons.kml?lang=en-us", plain.getUrl());
		plain.recycle();

		// the ground overlay and its image
		b overlays = (b) layer.groundOverlays.get(0);
		// The overlay holder also works on its own executor, so it is finished before its info is
		// read.
		finish(overlays);
		GroundOverlayInfo sheet = (GroundOverlayInfo) overlays.c()[0];
		assertEquals("Survey sheet", sheet.getOverlayName());
		assertEquals(7.4247, sheet.envelope.getXMin(), 1e-9);
		// The image bytes are compared with the file on disk, so they must reach the overlay info
		// unchanged.
		assertArrayEquals(Files.readAllBytes(new File(DATA + "sheet.png").toPath()), sheet.image);
		assertTrue(overlays.isInitialized());

		// hiding the folder hides its graphics only; hiding the document hides the link too
		List<com.esri.core.internal.value.b> folders = layer.layerInfo.a();
		assertEquals(2, folders.size());
		folders.get(1).a(false);
		// applyRootVisibility must follow each change before the graphics' visibility reflects it.
		layer.applyRootVisibility();
		assertVisible(false, layer.pointLayer, layer.lineLayer, layer.polygonLayer);
		// The link stays visible when only the second entry is switched off; switching off the
		// first, below, turns off both the link and the overlay layer.
		assertTrue(link.isVisible());
		folders.get(1).a(true);
		layer.applyRootVisibility();
		assertVisible(true, layer.pointLayer, layer.lineLayer, layer.polygonLayer);
		folders.get(0).a(false);
		layer.applyRootVisibility();
		assertFalse(link.isVisible());
		assertFalse(overlays.isVisible());

		// a refresh reads the document again
		ArcGISFeatureLayer before = layer.pointLayer;
		layer.refresh();
		finish(layer);
		// A refresh builds new feature layers, so the reference changes while the count stays at
		// 2; the old link is recycled, and a single new child replaces it.
		assertTrue(before != layer.pointLayer);
		assertEquals(2, layer.pointLayer.getGraphicIDs().length);
		assertEquals(1, layer.childLayers.size());
		assertTrue(link.isRecycled());
		layer.recycle();
		link.recycle();
	}

	@Test
	public void kmzLoads() throws Exception {
		// The public constructor starts loading by itself, and finish waits that out.
		KMLLayer layer = new KMLLayer(KML + "plot.kmz");
		finish(layer);
		assertTrue(layer.isInitialized());
		assertEquals(1, layer.polygonLayer.getGraphicIDs().length);
		Point gate = (Point) layer.pointLayer.getGraphic(layer.pointLayer.getGraphicIDs()[0]).getGeometry();
		assertEquals(new Point(7.4303, 10.48), gate);
		// The KMZ has no line placemarks, so lineLayer is null rather than an empty layer.
		assertNull(layer.lineLayer);
		layer.recycle();
	}

	@Test
	public void kmlWithoutPlacemarksAndMissingFiles() throws Exception {
		// Statuses arrive from other threads, so the list takes adds that run concurrently with
		// reads.
		List<STATUS> heard = new CopyOnWriteArrayList<STATUS>();
		KMLLayer empty = load(new File(DATA + "empty.kml").getAbsolutePath(), heard);
		assertEquals(STATUS.INITIALIZED, heard.get(0));
		assertTrue(empty.isInitialized());
		// An empty document still initializes, with no feature layers yet two entries in
		// layerInfo.
		assertEquals(0, empty.getLayers().length);
		assertEquals(2, empty.layerInfo.a().size());

		heard.clear();
		assertFalse(load(new File(DATA + "missing.kml").getAbsolutePath(), heard).isInitialized());
		// A missing local file and a missing served file each give exactly one KML_LOADING_FAILED
		// and leave the layer uninitialized.
		assertFalse(load(KML + "missing.kml", heard).isInitialized());
		assertEquals(2, heard.size());
		assertEquals(STATUS.KML_LOADING_FAILED, heard.get(0));
		assertEquals(STATUS.KML_LOADING_FAILED, heard.get(1));
	}

	/** Loads the layer on its own thread, as its public constructors do, telling its statuses. */
	private static KMLLayer load(String url, final List<STATUS> heard) throws Exception {
		// The false argument keeps the constructor from starting the load, so the listener is
		// attached before any status is sent.
		final KMLLayer layer = new KMLLayer(url, WGS84, false);
		layer.setOnStatusChangedListener(new OnStatusChangedListener() {
			@Override
			public void onStatusChanged(Object source, STATUS status) {
				heard.add(status);
			}
		});
		// initLayer is submitted to the layer's own executor, the thread it runs on from the
		// public constructors, and finish then waits for it and for what it posted.
		layer.getServiceExecutor().submit(new Runnable() {
			@Override
			public void run() {
				layer.initLayer();
			}
		});
		finish(layer);
		return layer;
	}

	/** Waits for what the layer's thread has queued, then for what that posted to the main thread. */
	private static void finish(Layer layer) throws Exception {
		// The empty task is only a marker; get returns once it has run and fails with a timeout
		// after 30 seconds.
		layer.getServiceExecutor().submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get(30, TimeUnit.SECONDS);
		// Idling afterwards runs the main-thread callbacks that the finished work posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks each graphic's own visibility flag rather than the layer's.
	 */
	private static void assertVisible(boolean visible, ArcGISFeatureLayer... layers) {
		for (ArcGISFeatureLayer layer : layers)
			for (int id : layer.getGraphicIDs())
				assertEquals(visible, layer.isGraphicVisible(id));
	}
}
