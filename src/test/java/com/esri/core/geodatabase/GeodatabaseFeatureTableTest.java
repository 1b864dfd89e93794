/*
 * Builds a local geodatabase file the way a generate job would, then checks
 * GeodatabaseFeatureTable queries, edit tracking, attachments and related records against it.
 * Before each test, GdbStore creates the file in a temporary folder. For layer 0 (beacons) and
 * layer 1 (parcels) it adds a table and imports features from the bundled service JSON. The store
 * is closed before Geodatabase reopens the file, and the geodatabase is disposed after every test,
 * so each test starts from the same three parcels and their beacons and no edit carries over.
 */
package com.esri.core.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryParameters.OutStatistic;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tables of a local geodatabase file, made as a generate job makes one (the land-records
 * service's beacons and parcels, with their features), opened and used by a caller.
 */
@RunWith(RobolectricTestRunner.class)
public class GeodatabaseFeatureTableTest {

	/**
	 * Recorded as the tables' service URL; nothing in these tests sends a request to it.
	 */
	private static final String SERVICE = "http://localhost/gis/rest/services/LandRecords/FeatureServer";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Geodatabase geodatabase;
	private GeodatabaseFeatureTable beacons, parcels;

	@Before
	public void openAGeneratedGeodatabase() throws Exception {
		// TemporaryFolder gives each test its own directory, which is removed afterwards.
		String path = new File(folder.getRoot(), "LandRecords.geodatabase").getPath();
		long handle = GdbStore.open(path);
		for (int layer = 0; layer < 2; layer++) {
			// Each layer's JSON is used twice: once as the table definition and once as the
			// features to import.
			try (InputStream in = getClass().getResourceAsStream("/server/data/services/LandRecords/" + layer + ".json")) {
				String json = new String(readAll(in), StandardCharsets.UTF_8);
				GdbStore.get(handle).addTable(json, SERVICE, 0);
				GdbStore.get(handle).importFeatures(layer, json, false);
			}
		}
		// The handle must be closed before Geodatabase opens the same path, so that the tables and
		// features just written are what gets read.
		GdbStore.close(handle);
		geodatabase = new Geodatabase(path);
		beacons = geodatabase.getGeodatabaseFeatureTableByLayerId(0);
		parcels = geodatabase.getGeodatabaseFeatureTableByLayerId(1);
	}

	@After
	public void close() {
		geodatabase.dispose();
	}

	@Test
	public void queriesWithWhereAndStatistics() throws Exception {
		assertEquals(2, geodatabase.getGeodatabaseTables().size());
		assertEquals("Parcels", parcels.getTableName());
		assertEquals(3, parcels.getNumberOfFeatures());
		assertEquals("OBJECTID", parcels.getObjectIdField());
		// The spatial reference comes from the imported layer JSON.
		assertEquals(102100, parcels.getSpatialReference().getID());
		assertTrue(parcels.hasAttachments() && parcels.canCreate() && parcels.isEditable());
		assertFalse(beacons.hasAttachments());

		QueryParameters query = new QueryParameters();
		// Two of the three parcels meet both conditions.
		query.setWhere("AREA_SQM > 5000 AND STATUS IN ('S', 'P')");
		FeatureResult result = (FeatureResult) parcels.queryFeatures(query, null).get();
		assertEquals(Arrays.asList("KD/2002", "KD/3003"), values(result, "PARCEL_NO"));
		assertTrue(((Feature) result.iterator().next()).getGeometry() instanceof Polygon);

		// the beacons within an envelope round parcel KD/2002
		query = new QueryParameters();
		// An envelope around parcel KD/2002 in the layer's coordinates; queryIds returns only
		// object ids, here beacons 5 to 8.
		query.setGeometry(new Envelope(828200, 1184500, 828400, 1184700));
		assertArrayEquals(new long[] { 5, 6, 7, 8 }, (long[]) beacons.queryIds(query, null).get());

		query = new QueryParameters();
		query.setWhere("LAND_USE < 3");
		// One output row per STATUS value among parcels with LAND_USE below 3; the result has a
		// single group, status "S", with a count of 2 and an area sum of 16500.
		query.setOutStatistics(new OutStatistic[] { new OutStatistic(OutStatistic.Type.COUNT, "OBJECTID", "N"),
				new OutStatistic(OutStatistic.Type.SUM, "AREA_SQM", "TOTAL") });
		query.setGroupByFieldsForStatistics(new String[] { "STATUS" });
		result = (FeatureResult) parcels.queryFeatures(query, null).get();
		assertEquals(1, result.featureCount());
		Feature group = (Feature) result.iterator().next();
		assertEquals("S", group.getAttributeValue("STATUS"));
		assertEquals(2, ((Number) group.getAttributeValue("N")).intValue());
		assertEquals(16500.0, ((Number) group.getAttributeValue("TOTAL")).doubleValue(), 0);
	}

	@Test
	public void editsAreTrackedThenReverted() throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("PARCEL_NO", "KD/4004");
		attributes.put("AREA_SQM", 800.0);
		Polygon plot = new Polygon();
		plot.startPath(826000, 1173000);
		plot.lineTo(826000, 1173020);
		plot.lineTo(826040, 1173020);
		// createNewFeature builds the feature from the attributes and the open three-vertex
		// polygon; addFeature returns the new object id, here 4.
		long added = parcels.addFeature(parcels.createNewFeature(attributes, plot));
		assertEquals(4, added);
		attributes.clear();
		attributes.put("OWNER_NAME", "EMEKA OKAFOR JR");
		// Only OWNER_NAME is passed; clearEdits later restores the imported value.
		parcels.updateFeature(2, attributes);
		parcels.deleteFeature(3);

		assertEquals(1, parcels.getAddedFeaturesCount());
		assertEquals(1, parcels.getUpdatedFeaturesCount());
		assertEquals(1, parcels.getDeletedFeaturesCount());
		GeodatabaseFeature feature = (GeodatabaseFeature) parcels.getAddedFeatures().get(0);
		assertEquals("KD/4004", feature.getAttributeValue("PARCEL_NO"));
		// The table fills GlobalID for the new feature with a value in braces.
		assertTrue(((String) feature.getAttributeValue("GlobalID")).startsWith("{"));
		// the edit date is the wall clock's, not the Android host's paused one
		assertTrue(System.currentTimeMillis() - parcels.getEditInfo(feature, EditInfo.ACTION_TYPE.CREATE).getDate() < 60000);
		assertEquals("EMEKA OKAFOR JR", ((Feature) parcels.getUpdatedFeatures().get(0)).getAttributeValue("OWNER_NAME"));
		assertEquals("KD/3003", ((Feature) parcels.getDeletedFeatures().get(0)).getAttributeValue("PARCEL_NO"));
		// Three imported, one added and one deleted: 3 + 1 − 1 = 3.
		assertEquals(3, parcels.getNumberOfFeatures());
		// A deleted feature can no longer be fetched, while the added one can, together with its
		// geometry.
		assertNull(parcels.getFeature(3));
		assertTrue(parcels.getFeature(added).getGeometry() instanceof Polygon);

		// change lists whose features follow an object member
		Method parse = GeodatabaseFeatureTable.class.getDeclaredMethod("parseFeatures", String.class);
		parse.setAccessible(true);
		assertEquals(1, ((List) parse.invoke(parcels, "{\"spatialReference\":{\"wkid\":102100},"
				+ "\"features\":[{\"attributes\":{\"OBJECTID\":4}}]}")).size());

		// Drops the add, restores the updated owner and brings back the deleted parcel.
		parcels.clearEdits();
		assertEquals(0, parcels.getAddedFeaturesCount() + parcels.getUpdatedFeaturesCount()
				+ parcels.getDeletedFeaturesCount());
		assertNull(parcels.getFeature(added));
		assertEquals("EMEKA OKAFOR", parcels.getFeature(2).getAttributeValue("OWNER_NAME"));
		assertEquals("GRACE JOHN", parcels.getFeature(3).getAttributeValue("OWNER_NAME"));
	}

	@Test
	public void attachmentIsAddedAndReadBack() throws Exception {
		byte[] plan = "Survey plan of KD/1001, sheet 1 of 1".getBytes(StandardCharsets.UTF_8);
		File file = folder.newFile("plan.txt");
		Files.write(file.toPath(), plan);
		// The returned attachment id is the one the info and retrieve calls below must match.
		long id = parcels.addAttachment(1, file, "text/plain", "survey-plan.txt");

		List infos = (List) parcels.queryAttachmentInfos(1, null).get();
		assertEquals(1, infos.size());
		AttachmentInfo info = (AttachmentInfo) infos.get(0);
		assertEquals(id, info.getId());
		assertEquals("survey-plan.txt", info.getName());
		// The reported size equals the file's byte count.
		assertEquals(plan.length, info.getSize());
		assertArrayEquals(plan, readAll((InputStream) parcels.retrieveAttachment(1, id, null).get()));
	}

	@Test
	public void relatedRecordsOfBothSides() throws Exception {
		RelatedQueryParameters query = new RelatedQueryParameters();
		query.setObjectIds(new long[] { 1, 3 });
		query.setRelationshipId(0);
		// Keys are the queried parcels that have related records; parcel 3 gets no entry, so the
		// map holds only parcel 1 with its four beacons.
		Map related = (Map) parcels.queryRelated(query, null).get();
		assertEquals(1, related.size());
		assertEquals(Arrays.asList("KD/1001/B1", "KD/1001/B2", "KD/1001/B3", "KD/1001/B4"),
				values((FeatureResult) related.get(1L), "BEACON_NO"));

		query.setObjectIds(new long[] { 6 });
		// The same relationship, queried from the beacon side, leads from beacon 6 back to its
		// parcel's record.
		related = (Map) beacons.queryRelated(query, null).get();
		assertEquals(Arrays.asList("EMEKA OKAFOR"), values((FeatureResult) related.get(6L), "OWNER_NAME"));
	}

	private static List<Object> values(FeatureResult result, String field) {
		List<Object> values = new ArrayList<Object>();
		for (Object feature : result)
			values.add(((Feature) feature).getAttributeValue(field));
		return values;
	}

	/**
	 * Reads until read() returns -1 (or 0); the caller keeps the stream and closes it.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
