/*
 * Drives GeodatabaseSyncTask against the LandRecords feature service from StandInServer, checking
 * both what each future yields and what the Calls recorder heard through its callbacks. The long
 * test follows one replica through generate, offline edits while another client edits the server
 * over REST, sync, a sync of undone edits, unregister and re-registration. It uses served() to
 * read the service's query endpoint directly, so local values can be compared with the server's.
 * The other tests cover syncs that fail before or during upload and are rerun, fetching the
 * service description, a failing generate job, and a generate job resumed after cancellation.
 */
package com.esri.core.tasks.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeature;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.jackson.JsonNode;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** A geodatabase generated from the stand-in feature service, edited offline, synced, unregistered. */
@RunWith(RobolectricTestRunner.class)
public class GeodatabaseSyncTaskTest {

	/**
	 * Every task and every direct REST call goes to this service; the retry test swaps its host
	 * for one on port 1 so that the connection fails.
	 */
	private static final String URL = StandInServer.http() + "/gis/rest/services/LandRecords/FeatureServer";
	private static final SpatialReference MERCATOR = SpatialReference.create(102100);

	/**
	 * A fresh root per test; the recovery-info directories the tests check for are looked up under
	 * it, beside the geodatabase files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps the statuses and the last result or error of a call. */
	private static class Calls<T> implements GeodatabaseStatusCallback, CallbackListener<T> {
		/**
		 * Callbacks come from the task's threads while the test reads from its own, hence the
		 * synchronized lists and the atomic result; statuses keep their arrival order, so the
		 * first and last entries are the first and last reports.
		 */
		final List<GeodatabaseStatusInfo> statuses = Collections.synchronizedList(new ArrayList<GeodatabaseStatusInfo>());
		final AtomicReference<T> result = new AtomicReference<T>();
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

		@Override
		public void statusUpdated(GeodatabaseStatusInfo status) {
			statuses.add(status);
		}

		@Override
		public void onCallback(T value) {
			result.set(value);
		}

		@Override
		public void onError(Throwable e) {
			errors.add(e);
		}

		boolean reached(GeodatabaseStatusInfo.Status status) {
			for (GeodatabaseStatusInfo info : statuses)
				if (info.getStatus() == status)
					return true;
			return false;
		}

		/** Whether an error said so. */
		boolean told(String text) {
			// String.valueOf turns a null message into "null", so an error without a message
			// simply fails to match instead of throwing.
			for (Throwable e : errors)
				if (String.valueOf(e.getMessage()).contains(text))
					return true;
			return false;
		}
	}

	/**
	 * Layers 0 (beacons) and 1 (parcels) within this envelope, in MERCATOR coordinates, with
	 * SyncModel.GEODATABASE; built new on each call because aFailedJobIsReportedAndMakesNoFile
	 * changes the layer queries of its copy.
	 */
	private static GenerateGeodatabaseParameters beaconsAndParcels() {
		return new GenerateGeodatabaseParameters(new int[] { 0, 1 }, new Envelope(823000, 1172000, 829000, 1185000),
				MERCATOR, true, SyncModel.GEODATABASE);
	}

	/** The served features of the layer that meet the where clause. */
	private static JsonNode served(int layer, String where) throws Exception {
		// Bypasses the task and asks the service's query endpoint, so assertions compare with what
		// the server really holds; a reply without features gives a missing node whose size is 0.
		try (InputStream in = new URL(URL + "/" + layer + "/query?outFields=*&f=json&where="
				+ URLEncoder.encode(where, "UTF-8")).openStream()) {
			return StandInServer.JSON.readTree(in).path("features");
		}
	}

	private static double elevation(GeodatabaseFeatureTable beacons, long oid) throws Exception {
		// Read through Number so the check holds whatever numeric type the table returns for
		// ELEVATION.
		return ((Number) beacons.getFeature(oid).getAttributeValue("ELEVATION")).doubleValue();
	}

	@Test
	public void generatesEditsOfflineSyncsAndUnregisters() throws Exception {
		GeodatabaseSyncTask task = new GeodatabaseSyncTask(URL, null);
		String path = new File(folder.getRoot(), "LandRecords.geodatabase").getPath();
		Calls<String> generate = new Calls<String>();
		// The same recorder is passed as status callback and result listener; the future and the
		// listener must both give the file path.
		assertEquals(path, task.generateGeodatabase(beaconsAndParcels(), path, false, generate, generate).get(20, TimeUnit.SECONDS));
		assertTrue(generate.errors.isEmpty());
		assertEquals(path, generate.result.get());
		// The job's first report is PENDING, it reaches COMPLETED, and the very last report is the
		// download of the finished geodatabase.
		assertEquals(GeodatabaseStatusInfo.Status.PENDING, generate.statuses.get(0).getStatus());
		assertTrue(generate.reached(GeodatabaseStatusInfo.Status.COMPLETED));
		assertTrue(generate.statuses.get(generate.statuses.size() - 1).isDownloading());

		Geodatabase geodatabase = new Geodatabase(path);
		assertTrue(geodatabase.isSyncEnabled());
		// Kept to show later that sync advances the server generation and that re-registration
		// gives a new id.
		String replica = geodatabase.getSyncParameters().getGeodatabaseId();
		long generation = geodatabase.getSyncParameters().getGeodatabaseServerGen();
		GeodatabaseFeatureTable beacons = geodatabase.getGeodatabaseFeatureTableByLayerId(0);
		GeodatabaseFeatureTable parcels = geodatabase.getGeodatabaseFeatureTableByLayerId(1);
		// The local tables hold exactly as many features as the service serves in total.
		assertEquals(served(0, "1=1").size(), beacons.getNumberOfFeatures());
		assertEquals(served(1, "1=1").size(), parcels.getNumberOfFeatures());
		assertEquals("AMINA BELLO", parcels.getFeature(1).getAttributeValue("OWNER_NAME"));
		assertEquals(1, ((List<?>) parcels.queryAttachmentInfos(1, null).get()).size());

		// another client changes beacon 2 on the server; this one edits beacon 1 and adds a parcel
		double beacon1 = elevation(beacons, 1), beacon2 = elevation(beacons, 2);
		// Plays the other client: the update goes straight to the service's applyEdits, raising
		// beacon 2 by 5, so the replica has a server-side change it did not make itself.
		try (InputStream in = new URL(URL + "/0/applyEdits?f=json&updates=" + URLEncoder.encode(
				"[{\"attributes\":{\"OBJECTID\":2,\"ELEVATION\":" + (beacon2 + 5) + "}}]", "UTF-8")).openStream()) {
			assertTrue(StandInServer.JSON.readTree(in).path("updateResults").path(0).path("success").asBoolean());
		}
		Map<String, Object> raised = new LinkedHashMap<String, Object>();
		raised.put("ELEVATION", beacon1 + 1.5);
		beacons.updateFeature(1, raised);
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("PARCEL_NO", "KD/4004");
		attributes.put("OWNER_NAME", "HAUWA SANI");
		attributes.put("LAND_USE", 1);
		attributes.put("AREA_SQM", 800.0);
		// Three vertices; the x of the third, 826040, is what the served geometry is checked for
		// after sync.
		Polygon plot = new Polygon();
		plot.startPath(826000, 1173000);
		plot.lineTo(826000, 1173020);
		plot.lineTo(826040, 1173020);
		long added = parcels.addFeature(new GeodatabaseFeature(attributes, plot, parcels));
		// The GlobalID given offline, kept to show that the server replaces it.
		String localGlobalId = (String) parcels.getFeature(added).getAttributeValue("GlobalID");
		// a status the service's domain refuses
		parcels.updateFeature(3, Collections.<String, Object>singletonMap("STATUS", "X"));
		assertTrue(geodatabase.hasLocalEdits());

		Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>> sync = new Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>>();
		// The result maps a layer id to that layer's edit errors; a layer whose edits all went
		// through does not appear.
		Map<Integer, GeodatabaseFeatureTableEditErrors> errors = task.syncGeodatabase(geodatabase.getSyncParameters(),
				geodatabase, sync, sync).get(20, TimeUnit.SECONDS);
		assertTrue(sync.errors.isEmpty());
		assertTrue(sync.reached(GeodatabaseStatusInfo.Status.COMPLETED));
		// Only the parcels layer reports errors: the beacon update and the new parcel were
		// accepted.
		assertEquals(Collections.singleton(1), errors.keySet());
		GeodatabaseEditError refused = errors.get(1).getFeatureEditErrors().get(0);
		assertEquals(3, refused.getObjectId());
		assertEquals(GeodatabaseEditError.EditOperation.UPDATE, refused.getEditOperation());
		assertTrue(refused.getError().getMessage(), refused.getError().getMessage().contains("domain of field STATUS"));
		// The refused update does not stay in the replica: the local table no longer holds "X",
		// and both it and the service have "P" for parcel 3.
		assertEquals("P", parcels.getFeature(3).getAttributeValue("STATUS"));
		assertEquals("P", served(1, "OBJECTID = 3").path(0).path("attributes").path("STATUS").asText());
		// the local edits are on the server, the server's change is local
		assertEquals(beacon1 + 1.5, served(0, "OBJECTID = 1").path(0).path("attributes").path("ELEVATION").asDouble(), 0);
		JsonNode plots = served(1, "PARCEL_NO = 'KD/4004'");
		assertEquals(1, plots.size());
		// Ring 0, point 2, coordinate 0: the x of the plot's third vertex, 826040.
		assertEquals(826040, plots.path(0).path("geometry").path("rings").path(0).path(2).path(0).asDouble(), 1e-6);
		// the parcel is here under the server's object id and global id
		added = plots.path(0).path("attributes").path("OBJECTID").asLong();
		String globalId = plots.path(0).path("attributes").path("GlobalID").asText();
		assertNotEquals(localGlobalId, globalId);
		assertEquals(globalId, parcels.getFeature(added).getAttributeValue("GlobalID"));
		assertEquals(served(1, "1=1").size(), parcels.getNumberOfFeatures());
		assertEquals(beacon2 + 5, elevation(beacons, 2), 0);
		assertFalse(geodatabase.hasLocalEdits());
		assertTrue(geodatabase.getSyncParameters().getGeodatabaseServerGen() > generation);
		assertFalse(new File(folder.getRoot(), GeodatabaseSyncTask.SYNC_GDB_REQUEST_RECOVERY_INFO_DIR).exists());

		// the edits undone offline reach the server too
		parcels.deleteFeature(added);
		// Beacon 2 is set back as well, undoing the other client's change, so the service ends
		// with the values it started with.
		raised.put("ELEVATION", beacon1);
		beacons.updateFeature(1, raised);
		raised.put("ELEVATION", beacon2);
		beacons.updateFeature(2, raised);
		// the server has no changes of its own for the replica then
		Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>> undo = new Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>>();
		assertNull(task.syncGeodatabase(geodatabase.getSyncParameters(), geodatabase, null, undo).get(20, TimeUnit.SECONDS));
		assertTrue(undo.errors.isEmpty());
		assertEquals(0, served(1, "PARCEL_NO = 'KD/4004'").size());
		assertEquals(beacon1, served(0, "OBJECTID = 1").path(0).path("attributes").path("ELEVATION").asDouble(), 0);
		assertEquals(beacon2, served(0, "OBJECTID = 2").path(0).path("attributes").path("ELEVATION").asDouble(), 0);

		Calls<GeodatabaseTaskResult> unregister = new Calls<GeodatabaseTaskResult>();
		assertTrue(task.unregisterGeodatabase(geodatabase, unregister).get(20, TimeUnit.SECONDS).succeeded());
		assertTrue(unregister.result.get().succeeded());
		// an unknown replica
		GeodatabaseTaskResult unknown = task.unregisterGeodatabase(replica, unregister).get(20, TimeUnit.SECONDS);
		assertFalse(unknown.succeeded());
		assertTrue(unknown.getMessage(), unknown.getMessage().contains("not registered"));
		assertEquals("400", unknown.getCode());
		Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>> unregistered = new Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>>();
		// Syncing an unregistered replica yields null, and the reason reaches the listener's
		// errors.
		assertNull(task.syncGeodatabase(geodatabase.getSyncParameters(), geodatabase, null, unregistered).get(20, TimeUnit.SECONDS));
		assertTrue(unregistered.told("is not registered"));

		// registered again, under a new replica id, it syncs again
		Calls<GeodatabaseStatusInfo> register = new Calls<GeodatabaseStatusInfo>();
		// Registration writes the new replica id into the geodatabase's sync parameters, so the
		// next sync goes through under it.
		GeodatabaseStatusInfo registered = task.registerGeodatabase(geodatabase, register, register).get(20, TimeUnit.SECONDS);
		assertTrue(register.errors.isEmpty());
		assertNotEquals(replica, registered.getGeodatabaseId());
		assertEquals(registered.getGeodatabaseId(), geodatabase.getSyncParameters().getGeodatabaseId());
		assertNull(task.syncGeodatabase(geodatabase.getSyncParameters(), geodatabase, null, sync).get(20, TimeUnit.SECONDS));
		assertTrue(task.unregisterGeodatabase(geodatabase, null).get(20, TimeUnit.SECONDS).succeeded());
		geodatabase.dispose();
	}

	@Test
	public void aSyncCutShortBeforeItsUploadKeepsTheEditsAndIsRetried() throws Exception {
		GeodatabaseSyncTask task = new GeodatabaseSyncTask(URL, null);
		String path = new File(folder.getRoot(), "Retried.geodatabase").getPath();
		task.generateGeodatabase(beaconsAndParcels(), path, false, null, null).get(20, TimeUnit.SECONDS);
		// the disk takes no client delta
		Geodatabase full = new Geodatabase(path) {
			@Override
			public void createClientDelta(String deltaPath) throws IOException {
				throw new IOException("No space left on device");
			}
		};
		double beacon4 = elevation(full.getGeodatabaseFeatureTableByLayerId(0), 4);
		full.getGeodatabaseFeatureTableByLayerId(0).updateFeature(4, Collections.<String, Object>singletonMap("ELEVATION", beacon4 + 1));
		Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>> sync = new Calls<Map<Integer, GeodatabaseFeatureTableEditErrors>>();
		assertNull(task.syncGeodatabase(full.getSyncParameters(), full, null, sync).get(20, TimeUnit.SECONDS));
		assertTrue(sync.told("No space left"));
		assertTrue(full.hasLocalEdits());
		full.dispose();

		// then the network is down during the upload, and the sync is run again
		Geodatabase geodatabase = new Geodatabase(path);
		// The task aimed at port 1 cannot reach the service, so this sync fails during the upload;
		// its errors land in the recorder but are not checked.
		new GeodatabaseSyncTask(URL.replace(StandInServer.http(), "http://localhost:1"), null)
				.syncGeodatabase(geodatabase.getSyncParameters(), geodatabase, null, sync).get(20, TimeUnit.SECONDS);
		// The rerun with the working task uploads the edit that survived both failures.
		task.syncGeodatabase(geodatabase.getSyncParameters(), geodatabase, null, null).get(20, TimeUnit.SECONDS);
		assertEquals(beacon4 + 1, served(0, "OBJECTID = 4").path(0).path("attributes").path("ELEVATION").asDouble(), 0);
		assertFalse(geodatabase.hasLocalEdits());
		// Beacon 4 is set back and synced so that the service keeps its original value.
		geodatabase.getGeodatabaseFeatureTableByLayerId(0).updateFeature(4, Collections.<String, Object>singletonMap("ELEVATION", beacon4));
		task.syncGeodatabase(geodatabase.getSyncParameters(), geodatabase, null, null).get(20, TimeUnit.SECONDS);
		assertTrue(task.unregisterGeodatabase(geodatabase, null).get(20, TimeUnit.SECONDS).succeeded());
		geodatabase.dispose();
	}

	@Test
	public void fetchesTheFeatureServiceInfo() throws Exception {
		GeodatabaseSyncTask task = new GeodatabaseSyncTask(URL, null);
		FeatureServiceInfo info = task.fetchFeatureServiceInfo();
		assertEquals(URL, info.getUrl());
		assertTrue(info.isSyncEnabled());
		assertEquals(2, info.getLayers().length);
		Calls<FeatureServiceInfo> listener = new Calls<FeatureServiceInfo>();
		assertEquals("Parcels", task.fetchFeatureServiceInfo(listener).get(20, TimeUnit.SECONDS).getLayers()[1].getName());
		assertEquals(URL, listener.result.get().getUrl());
	}

	@Test
	public void aFailedJobIsReportedAndMakesNoFile() throws Exception {
		GenerateGeodatabaseParameters params = beaconsAndParcels();
		LayerQueries queries = new LayerQueries();
		// A filter on a field the layer lacks makes the server-side job fail.
		queries.add(LayerQuery.createUsingFilter(0, "NO_SUCH_FIELD = 1", true));
		params.setLayerQueries(queries);
		String path = new File(folder.getRoot(), "Failed.geodatabase").getPath();
		Calls<String> generate = new Calls<String>();
		// A failed job yields null from the future, reports FAILED, passes the server's message to
		// the listener and leaves no geodatabase file.
		assertNull(new GeodatabaseSyncTask(URL, null).generateGeodatabase(params, path, false, generate, generate).get(20,
				TimeUnit.SECONDS));
		assertTrue(generate.reached(GeodatabaseStatusInfo.Status.FAILED));
		assertTrue(generate.told("no such column: NO_SUCH_FIELD"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void aCachedGenerateJobIsPickedUpAgain() throws Exception {
		// Only layer 0, with no extent filter and SyncModel.LAYER, which the opened geodatabase
		// must report.
		GenerateGeodatabaseParameters params = new GenerateGeodatabaseParameters(new int[] { 0 }, null, MERCATOR, false,
				SyncModel.LAYER);
		String path = new File(folder.getRoot(), "Beacons.geodatabase").getPath();
		// Released at the first status report, which comes once the job is submitted.
		final CountDownLatch submitted = new CountDownLatch(1);
		Calls<String> first = new Calls<String>() {
			@Override
			public void statusUpdated(GeodatabaseStatusInfo status) {
				super.statusUpdated(status);
				submitted.countDown();
			}
		};
		// the app stops while the job runs on the server
		Future<String> stopped = new GeodatabaseSyncTask(URL, null).generateGeodatabase(params, path, true, first, first);
		assertTrue(submitted.await(20, TimeUnit.SECONDS));
		stopped.cancel(true);
		// Gives the cancelled task time to stop, so that a status arriving late would show in the
		// count below.
		Thread.sleep(300);
		String job = first.statuses.get(0).getJobId();
		assertEquals(1, first.statuses.size());
		assertEquals(GeodatabaseStatusInfo.Status.PENDING, first.statuses.get(0).getStatus());
		assertFalse(new File(path).exists());

		// started again, it polls the same job instead of submitting another
		Calls<String> again = new Calls<String>();
		// A new task instance, so the job can only be found through recovery information on disk;
		// its first report is already COMPLETED under the old job id.
		assertEquals(path, new GeodatabaseSyncTask(URL, null).generateGeodatabase(params, path, true, again, again).get(20,
				TimeUnit.SECONDS));
		assertEquals(job, again.statuses.get(0).getJobId());
		assertEquals(GeodatabaseStatusInfo.Status.COMPLETED, again.statuses.get(0).getStatus());
		// Recovery information is removed once the generate finishes.
		assertFalse(new File(folder.getRoot(), GeodatabaseSyncTask.GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR).exists());
		Geodatabase geodatabase = new Geodatabase(path);
		assertEquals(SyncModel.LAYER, geodatabase.getSyncParameters().getSyncModel());
		assertEquals(served(0, "1=1").size(), geodatabase.getGeodatabaseFeatureTableByLayerId(0).getNumberOfFeatures());
		assertTrue(new GeodatabaseSyncTask(URL, null).unregisterGeodatabase(geodatabase, null).get(20, TimeUnit.SECONDS)
				.succeeded());
		geodatabase.dispose();
	}
}
