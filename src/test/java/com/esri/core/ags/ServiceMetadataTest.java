/*
 * Fetches map service, layer and feature service descriptions and runs queries against
 * StandInServer's LandRecords services through the internal tasks. The tests check how the
 * returned JSON becomes info objects. Each task takes a URL and credentials, with null meaning
 * none, and raw JSON streams are parsed into trees by read, which always closes them. The last
 * test covers errors: service errors surface as EsriServiceException with the server's code, while
 * a secured service without a token raises EsriSecurityException until token credentials are
 * supplied.
 */
package com.esri.core.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.tasks.ags.DynamicLayerParams;
import com.esri.core.internal.tasks.ags.JsonStringTask;
import com.esri.core.internal.tasks.ags.JsonValueTask;
import com.esri.core.internal.tasks.ags.LayerQueryTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.RelatedRecordsTask;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsInput;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.LayerRelationship;
import com.esri.core.renderer.ClassBreaksRenderer;

import java.io.InputStream;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import server.StandInServer;

/** Map, layer and feature service info and the JSON string and value tasks, against the stand-in. */
public class ServiceMetadataTest {

	private static final String MAP = StandInServer.http() + "/gis/rest/services/LandRecords/MapServer";
	private static final String FEATURES = StandInServer.http() + "/gis/rest/services/LandRecords/FeatureServer";

	@Test
	public void mapServiceInfoWithLayersExtentsTimeAndTiles() throws Exception {
		// A single request fills the whole info: name, extents, scales, sublayers, time and tile
		// scheme.
		MapServiceInfo info = new MapServiceInfoTask(MAP, null).fetchMapServiceInfo();
		assertEquals(MAP, info.getUrl());
		assertEquals("Land records", info.getMapName());
		assertTrue(info.getCapabilities().isMapSupported() && info.getCapabilities().isQuerySupported());
		assertEquals(102100, info.getSpatialReference().getID());
		assertEquals(823700, info.getFullExtent().getXMin(), 0);
		assertEquals(1186000, info.getInitialExtent().getYMax(), 0);
		assertEquals(36111.909643, info.getMaxScale(), 1e-6);
		assertTrue(info.isDynamicLayersSupported());
		LayerServiceInfo[] layers = info.getMapServiceLayerInfos();
		assertEquals(2, layers.length);
		assertEquals("Survey beacons", layers[0].getName());
		assertEquals(50000, layers[0].getMinScale(), 0);
		assertEquals("Parcels", layers[1].getName());
		assertEquals(MAP + "/1", layers[1].getURL());
		// Parcels has no sublayers, so its id list is null rather than an empty array.
		assertNull(layers[1].getSubLayerIds());
		assertEquals(1394582400000L, info.getTimeInfo().getTimeExtent().getStartTime());
		TileInfo tiles = info.getTileInfo();
		assertEquals(256, tiles.getCols());
		assertEquals(-20037508.342787, tiles.getOrigin().getX(), 1e-6);
		assertEquals(3, tiles.getLODs().size());
		// Level values are read as strings, so level 2 compares as "2".
		assertEquals("2", tiles.getLODs().get(2).getLevelValue());
		assertEquals(36111.909643, tiles.getLODs().get(2).getScale(), 1e-6);
	}

	@Test
	public void layerServiceInfoWithFieldsTypesRendererAndRelationships() throws Exception {
		LayerServiceInfo layer = new LayerServiceInfoTask(FEATURES + "/1", null).fetchLayerServiceInfo();
		// An explicit JSON null for typeIdField gives a null field rather than the text "null".
		assertNull(LayerServiceInfo.fromJson(JsonUtil.createParser("{\"typeIdField\":null,\"name\":\"t\"}")).getTypeIdField());
		assertEquals(FEATURES + "/1", layer.getURL());
		assertEquals("Parcels", layer.getName());
		assertEquals(Geometry.Type.POLYGON, layer.getGeometryType());
		assertEquals("OBJECTID", layer.getObjectIdField());
		// Lower-case names find upper-case fields such as OBJECTID, so getField matches without
		// regard to case.
		assertEquals(80, layer.getField("objectid").getFieldType());
		assertEquals(30, layer.getField("area_sqm").getFieldType());
		assertEquals(50, layer.getField("registered").getFieldType());
		assertEquals("Date of application", layer.getField("registered").getAlias());
		assertFalse(layer.getField("globalid").isEditable());
		assertEquals("Commercial", ((CodedValueDomain) layer.getField("land_use").getDomain()).getCodedValues().get("2"));
		assertEquals(12, layer.getFields().length);

		FeatureType commercial = layer.getSubType("2");
		assertEquals("Commercial", commercial.getName());
		assertEquals("Revoked", ((CodedValueDomain) commercial.getDomains().get("STATUS")).getCodedValues().get("R"));
		// Type 1 takes STATUS from the field, marked as an InheritedDomain, while type 2 brings
		// its own coded values, including R.
		assertTrue(layer.getSubType("1").getDomains().get("STATUS") instanceof InheritedDomain);
		FeatureTemplate plot = commercial.getTemplates()[0];
		assertEquals("Commercial plot", plot.getName());
		assertEquals(FeatureTemplate.DRAWING_TOOL.AUTO_COMPLETE_POLYGON, plot.getDrawingTool());
		// The template prototype holds LAND_USE as the integer 2, while getSubType and the coded
		// values use the string "2".
		assertEquals(2, plot.getPrototype().get("LAND_USE"));
		assertEquals(3, layer.getSubTypes().length);

		ClassBreaksRenderer renderer = (ClassBreaksRenderer) layer.getDrawingInfo().getRenderer();
		assertEquals(20, layer.getDrawingInfo().getTransparency());
		// Class breaks are chosen by AREA_SQM; 4500 and 12000 land in different classes, which the
		// symbol colours in their JSON tell apart.
		assertTrue(renderer.getSymbol(parcel(4500)).toJson().contains("[255,235,190,255]"));
		assertTrue(renderer.getSymbol(parcel(12000)).toJson().contains("[245,162,122,255]"));

		assertTrue(layer.getCapabilities().isCreateSupported() && layer.getCapabilities().isUpdateSupported());
		assertTrue(layer.isHasAttachments());
		// Relationship 0 links parcels to table 0 by PARCEL_NO, the same relationship id that
		// queryAndRelatedRecords uses.
		LayerRelationship beacons = (LayerRelationship) layer.getRelationShips().get(0);
		assertEquals(0, beacons.getRelatedTableId());
		assertEquals("PARCEL_NO", beacons.getKeyField());
		assertEquals("CREATED_USER", layer.getEditFieldsInfo().getCreatorField());
		assertFalse(layer.getOwnershipBasedAccessControlForFeatures().isAllowOthersToUpdate());
		assertEquals("REGISTERED", layer.getTimeInfo().getStartTimeField());
		assertEquals(828400, ((com.esri.core.geometry.Envelope) layer.getExtent().getGeometry()).getXMax(), 0);

		// the same layer in the map service: its capabilities are the service's, and a simple renderer is not read
		LayerServiceInfo mapLayer = new LayerServiceInfoTask(MAP + "/0", null).fetchLayerServiceInfo();
		// Layer 0 of the map service reports create as unsupported, though the feature service's
		// parcels layer supports it.
		assertFalse(mapLayer.getCapabilities().isCreateSupported());
		assertEquals(Geometry.Type.POINT, mapLayer.getGeometryType());
		assertNull(mapLayer.getDrawingInfo().getRenderer());
	}

	@Test
	public void jsonStringAndValue() throws Exception {
		// The raw string is parsed back into a tree to read mapName.
		JsonNode service = JsonUtil.readNode(JsonUtil.createParser(new JsonStringTask(MAP, null).fetchJsonString()));
		assertEquals("Land records", service.path("mapName").getTextValue());
		DynamicLayerParams params = new DynamicLayerParams(new DynamicLayerInfo(1));
		// JsonStringTask also takes dynamic layer parameters, and the layer parameter they
		// generate is compared next as exact JSON.
		String layer = new JsonStringTask(params, MAP + "/1", null).execute();
		assertTrue(layer.contains("\"name\":\"Parcels\""));
		assertEquals("{\"id\":1,\"source\":{\"type\":\"mapLayer\",\"mapLayerId\":1}}", params.generateRequestParams().get("layer"));
		// The value wrapper holds the parsed tree, in which the feature service lists two layers.
		assertEquals(2, new JsonValueTask(FEATURES, null).fetchJsonValue().getValue().path("layers").size());
	}

	@Test
	public void queryAndRelatedRecords() throws Exception {
		QueryInput query = new QueryInput();
		// AREA_SQM filters the query yet is absent from the result, because only the out fields
		// and the geometry come back.
		query.setWhere("AREA_SQM > 5000 AND STATUS = 'S'");
		query.setOutFields(new String[] { "PARCEL_NO", "OWNER_NAME" });
		JsonNode features = read(new LayerQueryTask(query, FEATURES + "/1", null).execute()).path("features");
		assertEquals(1, features.size());
		assertEquals("EMEKA OKAFOR", features.get(0).path("attributes").path("OWNER_NAME").getTextValue());
		assertFalse(features.get(0).path("attributes").has("AREA_SQM"));
		assertTrue(features.get(0).path("geometry").has("rings"));
		query.setWhere("OWNER_NAME LIKE 'G%'");
		// With returnIdsOnly the response holds objectIds instead of features; openQueryStream
		// returns the raw stream, which read closes.
		query.setReturnIdsOnly(true);
		assertEquals("[3]", read(new LayerQueryTask(query, FEATURES + "/1", null).openQueryStream()).path("objectIds").toString());

		RelatedRecordsInput related = new RelatedRecordsInput();
		related.setObjectIds(new long[] { 1, 2, 3 });
		related.setRelationshipId(0);
		// The definition expression filters the related beacons for each source id, giving 2, 4
		// and 0 records for objects 1, 2 and 3, in that order.
		related.setDefinitionExpression("ELEVATION > 611");
		JsonNode groups = read(new RelatedRecordsTask(related, FEATURES + "/1", null).execute()).path("relatedRecordGroups");
		assertEquals(3, groups.size());
		assertEquals(2, groups.get(0).path("relatedRecords").size());
		assertEquals("KD/1001/B3", groups.get(0).path("relatedRecords").get(0).path("attributes").path("BEACON_NO").getTextValue());
		assertEquals(4, groups.get(1).path("relatedRecords").size());
		assertEquals(0, groups.get(2).path("relatedRecords").size());
	}

	@Test
	public void serviceErrorsAndSecuredServices() throws Exception {
		try {
			// A layer id that the service does not list surfaces as EsriServiceException with 400.
			new LayerServiceInfoTask(MAP + "/7", null).fetchLayerServiceInfo();
			fail("a layer the service does not have");
		} catch (EsriServiceException e) {
			assertEquals(400, e.getCode());
		}
		QueryInput query = new QueryInput();
		query.setWhere("NO_SUCH_FIELD = 1");
		try {
			// The error is raised when the stream is opened, so close runs only if nothing was
			// thrown.
			new LayerQueryTask(query, FEATURES + "/1", null).openQueryStream().close();
			fail("a where clause naming no field");
		} catch (EsriServiceException e) {
			assertEquals(400, e.getCode());
			assertTrue(e.getMessage().contains("no such column"));
		}

		String secure = StandInServer.http() + "/gis/rest/services/secure/LandRecords/MapServer";
		try {
			new MapServiceInfoTask(secure, null).fetchMapServiceInfo();
			fail("a secured service without a token");
		} catch (EsriSecurityException e) {
			// The security exception carries its own negative code, not an HTTP status.
			assertEquals(-10001, e.getCode());
		}
		UserCredentials surveyor = new UserCredentials();
		// Token authentication with a user account; the same credentials serve both the service
		// URL and its layer URL.
		surveyor.setUserAccount("surveyor", "plots-2016");
		surveyor.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
		assertEquals("Land records", new MapServiceInfoTask(secure, surveyor).fetchMapServiceInfo().getMapName());
		assertEquals("Parcels", new LayerServiceInfoTask(secure + "/1", surveyor).fetchLayerServiceInfo().getName());
	}

	/**
	 * A graphic with only AREA_SQM is enough for the class breaks renderer to pick a symbol.
	 */
	private static Graphic parcel(double area) {
		return new Graphic(null, null, Collections.<String, Object>singletonMap("AREA_SQM", area));
	}

	/**
	 * The finally block closes the stream whether parsing succeeds or throws.
	 */
	private static JsonNode read(InputStream stream) throws Exception {
		try {
			return JsonUtil.readNode(JsonUtil.createParser(stream));
		} finally {
			stream.close();
		}
	}
}
