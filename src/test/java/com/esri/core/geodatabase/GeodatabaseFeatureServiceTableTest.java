/*
 * Exercises GeodatabaseFeatureServiceTable against the LandRecords feature service that
 * StandInServer serves over HTTP, where layer 0 holds beacons and layer 1 parcels. Each test
 * builds its own table, initializes it (or lets the first call do so), queries or edits, and
 * disposes it. Edits stay local until applyEdits or applyAttachmentEdits sends them, and the
 * per-edit results or errors that come back are then checked. A second table in
 * ON_INTERACTION_NO_CACHE mode acts as another client, and direct AddAttachmentTask and
 * DeleteAttachmentTask calls change the service behind a table's back.
 */
package com.esri.core.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable.FeatureRequestMode;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable.Status;
import com.esri.core.geometry.Point;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.AttachmentActionInput;
import com.esri.core.internal.tasks.ags.DeleteAttachmentTask;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Feature service tables over the stand-in's LandRecords feature service (engine stand-in for the cache). */
@RunWith(RobolectricTestRunner.class)
public class GeodatabaseFeatureServiceTableTest {

	/**
	 * Base URL of the feature service; the layer index given to the table constructor picks the
	 * layer: 0 for beacons, 1 for parcels, and 9, which the service lacks.
	 */
	private static final String SERVICE = StandInServer.http() + "/gis/rest/services/LandRecords/FeatureServer";

	@Test
	public void queriesTheServiceAndAppliesEditsToIt() throws Exception {
		// The constructor only builds the table; initialize() contacts the service and must
		// succeed before the name and extent can be read.
		GeodatabaseFeatureServiceTable beacons = new GeodatabaseFeatureServiceTable(SERVICE, 0);
		assertEquals(Status.INITIALIZED, beacons.initialize());
		// With no call to setFeatureRequestMode, the table uses ON_INTERACTION_CACHE.
		assertEquals(FeatureRequestMode.ON_INTERACTION_CACHE, beacons.getFeatureRequestMode());
		assertEquals("Survey beacons", beacons.getTableName());
		assertEquals(826050.0, beacons.getExtent().getCenterX(), 1e-6);

		// names() lists the BEACON_NO values in result order, so the expected string also fixes
		// the order the service returns; a where clause that matches nothing gives "[]".
		assertEquals("[KD/2002/B1, KD/2002/B2, KD/2002/B3, KD/2002/B4]", names(beacons, "PARCEL_NO = 'KD/2002'"));
		assertEquals("[]", names(beacons, "PARCEL_NO = 'KD/0000'"));

		// a new beacon, and one whose number is longer than the service takes
		long added = beacons.addFeature(new GeodatabaseFeature(beacon("KD/5005/B1", 605.5), new Point(825000, 1180000), beacons));
		// beacon() copies the first seven characters, "KD/5005", into PARCEL_NO, so both new
		// beacons belong to the same parcel.
		beacons.addFeature(new GeodatabaseFeature(beacon("KD/5005/B2-WITH-A-LONG-SUFFIX", 606.0), new Point(825010, 1180000),
				beacons));
		// Results come back in the order the adds were made: the first is accepted, and the second
		// is refused by the service with code 1000.
		List<FeatureEditResult> results = beacons.applyEdits(null).get();
		assertEquals(2, results.size());
		assertTrue(results.get(0).isSuccess());
		assertFalse(results.get(1).isSuccess());
		assertEquals(1000, results.get(1).getError().getCode());
		// the refused one stays a local edit
		assertEquals(1, beacons.getAddedFeaturesCount());
		// Discards the refused add so that it is not sent again together with the delete below.
		beacons.clearEdits();

		// another client sees the new beacon on the service
		GeodatabaseFeatureServiceTable other = new GeodatabaseFeatureServiceTable(SERVICE, 0);
		// The mode must be set before initialize(); with no cache, each query goes to the service,
		// which is why this same table later sees the deletion.
		other.setFeatureRequestMode(FeatureRequestMode.ON_INTERACTION_NO_CACHE);
		assertEquals(Status.INITIALIZED, other.initialize());
		assertEquals("[KD/5005/B1]", names(other, "PARCEL_NO = 'KD/5005'"));

		// deleted again, by its service id
		long serviceId = results.get(0).getObjectId();
		// The id comes from the service's edit result, not from the local id that addFeature
		// returned, and the table knows the feature under that id.
		assertTrue(beacons.checkFeatureExists(serviceId));
		beacons.deleteFeature(serviceId);
		// Only the delete is pending now, so results holds a single entry.
		results = beacons.applyEdits(null).get();
		assertTrue(results.get(0).isSuccess());
		// The uncached table queries the service again and finds no beacons for the parcel.
		assertEquals("[]", names(other, "PARCEL_NO = 'KD/5005'"));
		beacons.dispose();
		other.dispose();
	}

	@Test
	public void queriesRelatedRecordsOfTheService() throws Exception {
		GeodatabaseFeatureServiceTable beacons = new GeodatabaseFeatureServiceTable(SERVICE, 0);
		beacons.initialize();
		RelatedQueryParameters params = new RelatedQueryParameters();
		// Asks, through relationship 0, for the records related to beacons 1 and 5.
		params.setObjectIds(new long[] { 1, 5 });
		params.setRelationshipId(0);
		// The map is keyed by the queried beacon object id, and each value holds the related
		// parcel records, read here for OWNER_NAME.
		Map<Long, FeatureResult> related = beacons.queryRelated(params, null).get();
		assertEquals(2, related.size());
		assertEquals("[EMEKA OKAFOR]", values(related.get(5L), "OWNER_NAME"));
		assertEquals("[AMINA BELLO]", values(related.get(1L), "OWNER_NAME"));
		beacons.dispose();
	}

	@Test
	public void reportsARefusedAttachmentEditAsAnEditError() throws Exception {
		GeodatabaseFeatureServiceTable parcels = new GeodatabaseFeatureServiceTable(SERVICE, 1);
		parcels.initialize();
		assertEquals("[KD/3003]", values(query(parcels, "OWNER_NAME = 'GRACE JOHN'"), "PARCEL_NO"));

		// an attachment another client adds, then deletes while it is deleted here too
		AttachmentActionInput input = new AttachmentActionInput();
		input.setObjectId(3);
		input.setAttachment("Beacon KD/3003/B1 is missing".getBytes(StandardCharsets.UTF_8), "beacon-report.txt");
		// Posts directly to the service and bypasses the table's local edits; the result carries
		// the new attachment's id.
		long report = new AddAttachmentTask(input, parcels.getServiceUrl(), null).execute().getObjectId();
		List<String> names = new ArrayList<String>();
		// queryAttachmentInfos yields an untyped list, hence the raw cast; the table already sees
		// the attachment added by the other client.
		for (Object info : (List) parcels.queryAttachmentInfos(3, null).get())
			names.add(((AttachmentInfo) info).getName());
		assertTrue(names.contains("beacon-report.txt"));
		// Only queues a local delete; nothing reaches the service until applyAttachmentEdits.
		parcels.deleteAttachment(3, report);
		input = new AttachmentActionInput();
		input.setObjectId(3);
		input.setAttachmentIds(new long[] { report });
		// The other client deletes the same attachment first, so the delete queued by the table
		// names an attachment the service no longer has.
		assertTrue(new DeleteAttachmentTask(input, parcels.getServiceUrl(), null).execute()[0].isSuccess());

		// and a survey plan added here
		File plan = File.createTempFile("plan", ".txt");
		Files.write(plan.toPath(), "Survey plan of KD/3003".getBytes(StandardCharsets.UTF_8));
		// A second, independent local attachment edit, an add, which the service accepts.
		parcels.addAttachment(3, plan, "text/plain", "survey-plan.txt");

		// Only failed edits come back: the add succeeds, and the single error is the refused
		// delete, reported with its operation, feature id, table name and the service's code 1001.
		List<GeodatabaseEditError> errors = parcels.applyAttachmentEdits(null).get();
		assertEquals(1, errors.size());
		GeodatabaseEditError error = errors.get(0);
		assertEquals(GeodatabaseEditError.EditOperation.DELETE, error.getEditOperation());
		assertEquals(3, error.getObjectId());
		assertEquals("Parcels", error.getTableName());
		assertEquals(1001, error.getError().getCode());
		names.clear();
		for (Object info : (List) parcels.queryAttachmentInfos(3, null).get())
			names.add(((AttachmentInfo) info).getName());
		assertTrue(names.contains("survey-plan.txt"));
		assertFalse(names.contains("beacon-report.txt"));
		plan.delete();
		parcels.dispose();
	}

	@Test
	public void aFailedFirstUseRecordsTheInitializationError() throws Exception {
		// a layer the service lacks
		GeodatabaseFeatureServiceTable missing = new GeodatabaseFeatureServiceTable(SERVICE, 9);
		// fetchFeatures is the first use of an uninitialized table, so it starts an initialization
		// that fails for layer 9, yet get() returns without throwing.
		missing.fetchFeatures(null, null, 0).get();
		// initialize() afterwards reports the recorded ERRORED state, and the cause is kept for
		// getInitializationError.
		assertEquals(Status.ERRORED, missing.initialize());
		assertNotNull(missing.getInitializationError());
		// A fresh table shows that a different first call also triggers initialization; this one
		// surfaces the failure as an ExecutionException from get() and leaves the status ERRORED.
		missing = new GeodatabaseFeatureServiceTable(SERVICE, 9);
		try {
			missing.queryAttachmentInfos(1, null).get();
			fail();
		} catch (ExecutionException expected) {
		}
		assertEquals(Status.ERRORED, missing.getStatus());
	}

	/**
	 * Attributes kept in insertion order; PARCEL_NO is the first seven characters of the number,
	 * e.g. "KD/5005/B1" gives "KD/5005", and a number shorter than seven characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private static Map<String, Object> beacon(String number, double elevation) {
		Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		attributes.put("BEACON_NO", number);
		attributes.put("PARCEL_NO", number.substring(0, 7));
		attributes.put("ELEVATION", elevation);
		return attributes;
	}

	private static FeatureResult query(GeodatabaseFeatureServiceTable table, String where) throws Exception {
		QueryParameters query = new QueryParameters();
		query.setWhere(where);
		return table.queryFeatures(query, null).get();
	}

	private static String names(GeodatabaseFeatureServiceTable table, String where) throws Exception {
		return values(query(table, where), "BEACON_NO");
	}

	/**
	 * Collects one attribute from each feature in result order and returns the list's toString,
	 * e.g. "[KD/2002/B1, KD/2002/B2]", or "[]" when the result is empty.
	 */
	private static String values(FeatureResult result, String field) {
		List<Object> values = new ArrayList<Object>();
		for (Object feature : result)
			values.add(((Feature) feature).getAttributeValue(field));
		return values.toString();
	}
}
