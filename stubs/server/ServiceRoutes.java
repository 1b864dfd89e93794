/*
 * Stand-in for the map and feature services of a map server, which can't be had here. Under
 * /gis/rest/services/ it serves each service in data/services/<name>/ as a map service
 * (<name>/MapServer, also as secure/<name>/MapServer, which takes a valid token only) and as a
 * feature service (<name>/FeatureServer): the service JSON, each layer's JSON from <id>.json
 * (less its "features" and "attachments", which are the layer's data), query and
 * queryRelatedRecords (where clauses and definition expressions are evaluated by SQLite over the
 * layer's features; a query geometry is met by the features whose envelope meets its envelope,
 * or that lie within it or contain it), applyEdits (adds, updates and deletes checked against the
 * layer's fields and applied to the served data while the server runs), the attachments of a
 * feature (those in the data, files under attachments/, and those added, updated or deleted with
 * addAttachment, updateAttachment and deleteAttachments) and export, which draws the features of
 * the visible layers over the requested extent into a PNG of the requested size.
 * A map service also answers find (searches the text fields of its layers' features), legend (a
 * swatch and label per symbol class of each layer's renderer) and its
 * layers generateRenderer (class breaks or unique values computed from the layer's features).
 */
package server;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;

import com.sun.net.httpserver.HttpsExchange;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class ServiceRoutes {

	private static final String SERVICES = "/gis/rest/services/";

	/** An attachment of a feature. */
	private static final class Attachment {
		final long id;
		final String name;
		final String contentType;
		final byte[] data;
		final String globalId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";

		Attachment(long id, String name, String contentType, byte[] data) {
			this.id = id;
			this.name = name;
			this.contentType = contentType;
			this.data = data;
		}

		/** The uploaded file part {file name, content type, bytes} of StandInServer.Call.part. */
		Attachment(long id, String[] file) {
			this(id, file[0], file[1], file[2].getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** The data files read so far, by name under data/services/; edits change them. */
	private static final Map<String, JsonNode> files = new ConcurrentHashMap<String, JsonNode>();

	/** The last object id ("<service>/<layer id>") and attachment id (".../attachments") given in each layer. */
	private static final Map<String, Long> lastIds = new ConcurrentHashMap<String, Long>();

	/** The attachments of each layer ("<service>/<layer id>"), by feature object id. */
	private static final Map<String, Map<Long, List<Attachment>>> attachments =
			new ConcurrentHashMap<String, Map<Long, List<Attachment>>>();

	private ServiceRoutes() {
	}

	static void register(StandInServer server) {
		System.setProperty("java.awt.headless", "true");
		server.route(SERVICES, ServiceRoutes::service);
	}

	private static void service(StandInServer.Call call) throws IOException {
		String path = call.path.substring(SERVICES.length());
		if (path.startsWith("secure/")) {
			if (TokenRoutes.refused(call))
				return;
			path = path.substring("secure/".length());
		}
		String[] parts = path.split("/");
		JsonNode service = parts.length < 2 ? null : data(parts[0] + "/" + parts[1] + ".json");
		if (service == null || !parts[1].matches("MapServer|FeatureServer") || path.contains("..")) {
			call.error(404, "Service not found: " + path);
			return;
		}
		JsonNode layer = parts.length > 2 && parts[2].matches("\\d+") ? data(parts[0] + "/" + parts[2] + ".json") : null;
		if (parts.length == 2 && parts[1].equals("FeatureServer"))
			service = ReplicaRoutes.withSync(parts[0], service);
		if (parts.length == 2) {
			call.json(service);
		} else if (parts.length == 3 && parts[2].equals("export") && parts[1].equals("MapServer")) {
			export(call, parts[0], service);
		} else if (parts.length == 3 && parts[2].equals("legend") && parts[1].equals("MapServer")) {
			legend(call, parts[0], service);
		} else if (parts.length == 3 && parts[2].equals("find") && parts[1].equals("MapServer")) {
			find(call, parts[0], service);
		} else if (parts.length == 4 && parts[3].equals("generateRenderer") && layer != null) {
			generateRenderer(call, layer);
		} else if (layer == null) {
			call.error(400, "Invalid URL: " + path);
		} else if (parts.length == 3) {
			layer = StandInServer.JSON.readTree(StandInServer.JSON.writeValueAsBytes(layer));
			((ObjectNode) layer).remove(Arrays.asList("features", "attachments"));
			if (parts[1].equals("MapServer"))
				((ObjectNode) layer).put("capabilities", service.path("capabilities").getTextValue());
			call.json(layer);
		} else if (parts.length == 4 && parts[3].equals("query")) {
			query(call, layer);
		} else if (parts.length == 4 && parts[3].equals("queryRelatedRecords")) {
			queryRelatedRecords(call, parts[0], layer);
		} else if (parts.length == 4 && parts[3].equals("applyEdits") && parts[1].equals("FeatureServer")) {
			applyEdits(call, parts[0], layer);
		} else if (parts.length >= 5 && parts[3].matches("\\d+")) {
			attachment(call, parts, layer);
		} else {
			call.error(400, "Invalid URL: " + path);
		}
	}

	/** {layer}/query: the features that meet the where clause and object ids, their ids or their count. */
	private static void query(StandInServer.Call call, JsonNode layer) throws IOException {
		List<Object> values = new ArrayList<Object>();
		String where = condition(layer, call.param("where"), call.param("objectIds"), values);
		List<JsonNode> features;
		try {
			// Every feature that meets the where clause, object ids and geometry is returned in
			// one answer, with no resultOffset, resultRecordCount or orderByFields applied; a real
			// map server caps a query at the layer's maxRecordCount and flags
			// exceededTransferLimit when more features match, which this stub never does.
			features = spatialFilter(call, layer, select(layer, where, values));
		} catch (SQLException e) {
			call.error(400, "Unable to complete operation: " + e.getMessage());
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String oidField = layer.path("objectIdField").getTextValue();
		if ("true".equals(call.param("returnCountOnly"))) {
			answer.put("count", features.size());
		} else if ("true".equals(call.param("returnIdsOnly"))) {
			List<Object> ids = new ArrayList<Object>();
			for (JsonNode feature : features)
				ids.add(feature.path("attributes").path(oidField).getNumberValue());
			answer.put("objectIdFieldName", oidField);
			answer.put("objectIds", ids);
		} else {
			answer = featureSet(call, layer, features);
		}
		call.json(answer);
	}

	/**
	 * For each feature of the object ids, its related records in the related layer whose key
	 * field matches, within the definition expression.
	 */
	private static void queryRelatedRecords(StandInServer.Call call, String service, JsonNode layer) throws IOException {
		JsonNode relationship = relationship(layer, call.param("relationshipId"));
		JsonNode related = relationship == null ? null : data(service + "/" + relationship.path("relatedTableId") + ".json");
		JsonNode back = related == null ? null : relationship(related, call.param("relationshipId"));
		if (back == null || call.param("objectIds") == null) {
			call.error(400, "Unable to complete operation: invalid relationshipId or objectIds");
			return;
		}
		Map<String, Object> answer = featureSet(call, related, Collections.<JsonNode>emptyList());
		answer.remove("features");
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		try {
			List<Object> values = new ArrayList<Object>();
			for (JsonNode feature : select(layer, condition(layer, null, call.param("objectIds"), values), values)) {
				values.clear();
				values.add(value(feature.path("attributes").path(relationship.path("keyField").getTextValue())));
				String where = quote(back.path("keyField").getTextValue()) + " = ?";
				String definition = call.param("definitionExpression");
				List<JsonNode> records = select(related,
						definition == null || definition.isEmpty() ? where : where + " AND (" + definition + ")", values);
				Map<String, Object> group = new LinkedHashMap<String, Object>();
				group.put("objectId", feature.path("attributes").path(layer.path("objectIdField").getTextValue()));
				group.put("relatedRecords", featureSet(call, related, records).get("features"));
				groups.add(group);
			}
		} catch (SQLException e) {
			call.error(400, "Unable to complete operation: " + e.getMessage());
			return;
		}
		answer.put("relatedRecordGroups", groups);
		// in chunks, without a length, as a server streams a long answer
		call.exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		call.exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = call.exchange.getResponseBody()) {
			StandInServer.JSON.writeValue(out, answer);
		}
	}

	/**
	 * The features that meet the query geometry (in inSR, else its own or the layer's spatial
	 * reference) by spatialRel: esriSpatialRelWithin and esriSpatialRelContains as named, any other
	 * when the envelopes meet. All of them when there is no geometry.
	 */
	private static List<JsonNode> spatialFilter(StandInServer.Call call, JsonNode layer, List<JsonNode> features)
			throws IOException {
		if (call.param("geometry") == null || call.param("geometry").isEmpty())
			return features;
		MapGeometry given = GeometryEngine.jsonToGeometry(
				StandInServer.JSON.getJsonFactory().createJsonParser(call.param("geometry")));
		SpatialReference to = SpatialReference.fromJson(layer.path("extent").path("spatialReference").traverse());
		SpatialReference from = spatialReference(call.param("inSR"),
				given.getSpatialReference() != null ? given.getSpatialReference() : to);
		Geometry query = GeometryEngine.project(given.getGeometry(), from, to);
		String relation = String.valueOf(call.param("spatialRel"));
		List<JsonNode> met = new ArrayList<JsonNode>();
		for (JsonNode feature : features) {
			Geometry shape = feature.has("geometry") ? GeometryEngine.jsonToGeometry(feature.path("geometry").traverse())
					.getGeometry() : null;
			if (shape == null)
				continue;
			// Besides within and contains, every other spatialRel, esriSpatialRelIntersects
			// included, is met when the two envelopes overlap, so features whose boxes touch the
			// query geometry are returned even when their shapes do not; a real server tests the
			// shapes themselves for such relations.
			if (relation.equals("esriSpatialRelWithin") ? GeometryEngine.within(shape, query, to)
					: relation.equals("esriSpatialRelContains") ? GeometryEngine.within(query, shape, to)
							: envelopesMeet(shape, query))
				met.add(feature);
		}
		return met;
	}

	private static boolean envelopesMeet(Geometry a, Geometry b) {
		Envelope ea = new Envelope(), eb = new Envelope();
		a.queryEnvelope(ea);
		b.queryEnvelope(eb);
		return !ea.isEmpty() && !eb.isEmpty() && ea.getXMin() <= eb.getXMax() && eb.getXMin() <= ea.getXMax()
				&& ea.getYMin() <= eb.getYMax() && eb.getYMin() <= ea.getYMax();
	}

	/**
	 * {layer}/applyEdits: each feature of adds (a new object id, and a global id when the layer has
	 * that field), of updates (found by its object id) and each object id of deletes, in this
	 * order; an edit of a missing feature, or with a value the layer's fields refuse, is not
	 * applied and answers its error.
	 */
	private static void applyEdits(StandInServer.Call call, String service, JsonNode layer) throws IOException {
		JsonNode adds = StandInServer.JSON.readTree(call.param("adds") == null ? "[]" : call.param("adds"));
		JsonNode updates = StandInServer.JSON.readTree(call.param("updates") == null ? "[]" : call.param("updates"));
		String deletes = call.param("deletes") == null ? "" : call.param("deletes").trim();
		String oidField = layer.path("objectIdField").getTextValue();
		String globalIdField = layer.path("globalIdField").getTextValue();
		SpatialReference layerSR = SpatialReference.fromJson(layer.path("extent").path("spatialReference").traverse());
		List<Map<String, Object>> addResults = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> updateResults = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> deleteResults = new ArrayList<Map<String, Object>>();
		synchronized (layer) {
			ArrayNode features = (ArrayNode) layer.path("features");
			for (JsonNode add : adds) {
				long oid = 0;
				for (JsonNode feature : features)
					oid = Math.max(oid, feature.path("attributes").path(oidField).asLong());
				oid = nextId(service + "/" + layer.path("id"), oid);
				ObjectNode feature = StandInServer.JSON.createObjectNode();
				ObjectNode attributes = feature.putObject("attributes");
				attributes.put(oidField, oid);
				if (globalIdField != null && !globalIdField.isEmpty())
					attributes.put(globalIdField, "{" + UUID.randomUUID().toString().toUpperCase() + "}");
				String refused = edit(layer, feature, add, layerSR);
				if (refused == null)
					features.add(feature);
				addResults.add(result(refused == null ? oid : -1, refused == null ? attributes.path(globalIdField).getTextValue()
						: null, refused, 1000));
			}
			for (JsonNode update : updates) {
				long oid = update.path("attributes").path(oidField).asLong(-1);
				JsonNode feature = feature(layer, oid);
				String refused = feature == null ? null : edit(layer, StandInServer.JSON.readTree(
						StandInServer.JSON.writeValueAsBytes(feature)), update, layerSR);
				if (feature != null && refused == null)
					edit(layer, (ObjectNode) feature, update, layerSR);
				updateResults.add(feature == null ? result(oid, null, "Object is missing", 1019)
						: result(oid, feature.path("attributes").path(globalIdField).getTextValue(), refused, 1000));
			}
			for (String id : deletes.isEmpty() ? new String[0] : deletes.split("\\s*,\\s*")) {
				long oid = Long.parseLong(id);
				JsonNode feature = feature(layer, oid);
				for (Iterator<JsonNode> i = features.iterator(); i.hasNext();)
					if (i.next() == feature)
						i.remove();
				if (feature != null)
					attachments(service, layer).remove(oid);
				deleteResults.add(feature == null ? result(oid, null, "Object is missing", 1019)
						: result(oid, feature.path("attributes").path(globalIdField).getTextValue(), null, 0));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("addResults", addResults);
		answer.put("updateResults", updateResults);
		answer.put("deleteResults", deleteResults);
		call.json(answer);
	}

	/**
	 * Puts the edit's attributes (those of editable fields) and geometry (projected from its
	 * spatial reference into the layer's) into the feature; the reason when the layer's fields
	 * refuse a value, and then the feature may be partly changed.
	 */
	private static String edit(JsonNode layer, JsonNode feature, JsonNode edit, SpatialReference layerSR)
			throws IOException {
		Iterator<Map.Entry<String, JsonNode>> values = edit.path("attributes").getFields();
		while (values.hasNext()) {
			Map.Entry<String, JsonNode> value = values.next();
			JsonNode field = null;
			for (JsonNode f : layer.path("fields"))
				if (f.path("name").getTextValue().equalsIgnoreCase(value.getKey()))
					field = f;
			if (field == null)
				return "Field " + value.getKey() + " does not exist";
			String refused = refused(field, value.getValue());
			if (refused != null)
				return refused;
			if (field.path("editable").asBoolean())
				((ObjectNode) feature.path("attributes")).put(field.path("name").getTextValue(), value.getValue());
		}
		if (edit.path("geometry").isObject()) {
			MapGeometry geometry = GeometryEngine.jsonToGeometry(edit.path("geometry").traverse());
			((ObjectNode) feature).put("geometry", StandInServer.JSON.readTree(GeometryEngine.geometryToJson(null,
					GeometryEngine.project(geometry.getGeometry(), geometry.getSpatialReference(), layerSR))));
		}
		return null;
	}

	/** Why the field does not take the value (its type, length, nullability or coded values); null when it does. */
	private static String refused(JsonNode field, JsonNode value) {
		String name = field.path("name").getTextValue(), type = field.path("type").getTextValue();
		if (!field.path("editable").asBoolean())
			return null;
		if (value.isNull())
			return field.path("nullable").asBoolean(true) ? null : "Field " + name + " cannot be null";
		if (type.equals("esriFieldTypeString") && (!value.isTextual()
				|| field.has("length") && value.getTextValue().length() > field.path("length").asInt()))
			return "Field " + name + " takes text of at most " + field.path("length").asInt() + " characters";
		if (type.matches("esriFieldType(SmallInteger|Integer|Single|Double|Date)") && !value.isNumber())
			return "Field " + name + " takes a number";
		if (field.path("domain").path("type").asText().equals("codedValue")) {
			for (JsonNode code : field.path("domain").path("codedValues"))
				if (code.path("code").equals(value) || code.path("code").asText().equals(value.asText()))
					return null;
			return "The value " + value + " is not in the domain of field " + name;
		}
		return null;
	}

	/** The feature of the layer with the object id; null when there is none. */
	private static JsonNode feature(JsonNode layer, long oid) {
		for (JsonNode feature : layer.path("features"))
			if (feature.path("attributes").path(layer.path("objectIdField").getTextValue()).asLong(-1) == oid)
				return feature;
		return null;
	}

	/** An edit result: success without a reason, else the error with the code and the reason. */
	private static Map<String, Object> result(long oid, String globalId, String refused, int code) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("objectId", oid);
		if (globalId != null)
			result.put("globalId", globalId);
		result.put("success", refused == null);
		if (refused != null)
			result.put("error", error(code, refused));
		return result;
	}

	private static JsonNode relationship(JsonNode layer, String id) {
		for (JsonNode relationship : layer.path("relationships"))
			if (relationship.path("id").asText().equals(id))
				return relationship;
		return null;
	}

	/**
	 * The features as a REST feature set, with the requested out fields, geometry (in the out
	 * spatial reference) or none.
	 */
	private static Map<String, Object> featureSet(StandInServer.Call call, JsonNode layer, List<JsonNode> features)
			throws IOException {
		String outFields = call.param("outFields") == null ? "*" : call.param("outFields");
		List<String> names = Arrays.asList(outFields.toUpperCase().split("\\s*,\\s*"));
		ArrayNode fields = StandInServer.JSON.createArrayNode();
		for (JsonNode field : layer.path("fields"))
			if (names.contains("*") || names.contains(field.path("name").getTextValue().toUpperCase()))
				fields.add(field);
		SpatialReference from = SpatialReference.fromJson(layer.path("extent").path("spatialReference").traverse());
		SpatialReference to = spatialReference(call.param("outSR"), from);
		ArrayNode out = StandInServer.JSON.createArrayNode();
		for (JsonNode feature : features) {
			ObjectNode record = out.addObject();
			ObjectNode attributes = record.putObject("attributes");
			for (JsonNode field : fields)
				attributes.put(field.path("name").getTextValue(), feature.path("attributes").get(field.path("name").getTextValue()));
			if (!"false".equals(call.param("returnGeometry")) && feature.has("geometry"))
				record.put("geometry", project(feature.path("geometry"), from, to));
		}
		Map<String, Object> set = new LinkedHashMap<String, Object>();
		set.put("objectIdFieldName", layer.path("objectIdField").getTextValue());
		set.put("globalIdFieldName", layer.path("globalIdField").getTextValue());
		set.put("geometryType", layer.path("geometryType").getTextValue());
		set.put("spatialReference", Collections.singletonMap("wkid", to.getID()));
		set.put("fields", fields);
		set.put("features", out);
		return set;
	}

	/** The SQL condition of a where clause (any when empty) and a list of object ids, whose values go to values. */
	private static String condition(JsonNode layer, String where, String objectIds, List<Object> values) {
		String condition = "(" + (where == null || where.trim().isEmpty() ? "1=1" : where) + ")";
		if (objectIds == null || objectIds.isEmpty())
			return condition;
		String[] ids = objectIds.split("\\s*,\\s*");
		for (String id : ids)
			values.add(Long.valueOf(id));
		return condition + " AND " + quote(layer.path("objectIdField").getTextValue()) + " IN ("
				+ String.join(",", Collections.nCopies(ids.length, "?")) + ")";
	}

	/**
	 * The features of the layer that meet the SQL condition, in their order: they are put in a
	 * table of an in-memory SQLite database, with a column for each field, and selected there.
	 * The condition's values are bound as parameters.
	 */
	private static List<JsonNode> select(JsonNode layer, String condition, List<Object> values) throws SQLException {
		List<String> columns = new ArrayList<String>();
		for (JsonNode field : layer.path("fields"))
			columns.add(quote(field.path("name").getTextValue()));
		List<JsonNode> features = new ArrayList<JsonNode>();
		synchronized (layer) {
			for (JsonNode feature : layer.path("features"))
				features.add(feature);
		}
		List<JsonNode> selected = new ArrayList<JsonNode>();
		// The where clause runs as SQLite SQL over a table built fresh on each call, so it takes
		// SQLite's syntax and functions and fails with SQLite's error text, whereas a real server
		// applies its own SQL rules and reports its own errors.
		try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties())) {
			db.createStatement().execute("CREATE TABLE features (" + String.join(", ", columns) + ")");
			PreparedStatement insert = db.prepareStatement("INSERT INTO features (rowid, " + String.join(", ", columns)
					+ ") VALUES (?" + String.join("", Collections.nCopies(columns.size(), ", ?")) + ")");
			for (int row = 0; row < features.size(); row++) {
				insert.setInt(1, row);
				int column = 2;
				for (JsonNode field : layer.path("fields"))
					insert.setObject(column++, value(features.get(row).path("attributes").path(field.path("name").getTextValue())));
				insert.executeUpdate();
			}
			PreparedStatement select = db.prepareStatement("SELECT rowid FROM features WHERE " + condition + " ORDER BY rowid");
			for (int i = 0; i < values.size(); i++)
				select.setObject(i + 1, values.get(i));
			ResultSet rows = select.executeQuery();
			while (rows.next())
				selected.add(features.get(rows.getInt(1)));
		}
		return selected;
	}

	/** The JSON value as a number or text; null for null or missing. */
	private static Object value(JsonNode node) {
		return node.isNumber() ? node.getNumberValue() : node.isValueNode() && !node.isNull() ? node.asText() : null;
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** A wkid or spatial reference JSON; the default when there is none. */
	private static SpatialReference spatialReference(String text, SpatialReference otherwise) throws IOException {
		if (text == null || text.isEmpty())
			return otherwise;
		if (text.matches("\\d+"))
			return SpatialReference.create(Integer.parseInt(text));
		return SpatialReference.fromJson(StandInServer.JSON.getJsonFactory().createJsonParser(text));
	}

	private static JsonNode project(JsonNode geometry, SpatialReference from, SpatialReference to) throws IOException {
		return StandInServer.JSON.readTree(GeometryEngine.geometryToJson(null,
				GeometryEngine.project(GeometryEngine.jsonToGeometry(geometry.traverse()).getGeometry(), from, to)));
	}

	/**
	 * {layer}/{oid}/addAttachment: stores the multipart upload's "attachment" part;
	 * {layer}/{oid}/updateAttachment: puts it in place of the attachment of attachmentId;
	 * {layer}/{oid}/deleteAttachments: deletes those of attachmentIds;
	 * {layer}/{oid}/attachments: lists them; {layer}/{oid}/attachments/{id}: the attachment itself.
	 */
	private static void attachment(StandInServer.Call call, String[] parts, JsonNode layer) throws IOException {
		long oid = Long.parseLong(parts[3]);
		List<Attachment> list = null;
		synchronized (layer) {
			if (feature(layer, oid) != null && !attachments(parts[0], layer).containsKey(oid))
				attachments(parts[0], layer).put(oid, Collections.synchronizedList(new ArrayList<Attachment>()));
			list = attachments(parts[0], layer).get(oid);
		}
		if (parts.length == 5 && parts[4].equals("updateAttachment") && parts[1].equals("FeatureServer")) {
			String id = call.param("attachmentId");
			String[] file = call.part("attachment");
			Attachment upload = id == null || file == null ? null : new Attachment(Long.parseLong(id.trim()), file);
			Map<String, Object> result = result(upload == null ? -1 : upload.id, null,
					list == null ? "Object is missing" : upload == null ? "No attachment in the upload" : "Attachment is missing", 1001);
			for (int i = 0; list != null && upload != null && i < list.size(); i++)
				if (list.get(i).id == upload.id) {
					list.set(i, upload);
					result = result(upload.id, upload.globalId, null, 0);
				}
			call.json(Collections.singletonMap("updateAttachmentResult", result));
		} else if (parts.length == 5 && parts[4].equals("deleteAttachments") && parts[1].equals("FeatureServer")) {
			List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
			for (String id : String.valueOf(call.param("attachmentIds")).split("\\s*,\\s*")) {
				Attachment deleted = null;
				for (int i = 0; list != null && i < list.size(); i++)
					if (String.valueOf(list.get(i).id).equals(id))
						deleted = list.remove(i);
				results.add(deleted == null ? result(id.matches("\\d+") ? Long.parseLong(id) : -1, null,
						list == null ? "Object is missing" : "Attachment is missing", 1001)
						: result(deleted.id, deleted.globalId, null, 0));
			}
			call.json(Collections.singletonMap("deleteAttachmentResults", results));
		} else if (parts.length == 5 && parts[4].equals("addAttachment") && parts[1].equals("FeatureServer")) {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			String[] file = call.part("attachment");
			Attachment upload = file == null ? null : new Attachment(nextId(parts[0], layer), file);
			if (list == null || upload == null) {
				result.put("objectId", -1);
				result.put("success", false);
				result.put("error", list == null ? error(1000, "Object is missing") : error(1001, "No attachment in the upload"));
			} else {
				list.add(upload);
				result.put("objectId", upload.id);
				result.put("globalId", upload.globalId);
				result.put("success", true);
			}
			call.json(Collections.singletonMap("addAttachmentResult", result));
		} else if (parts.length == 5 && parts[4].equals("attachments") && list != null) {
			List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
			for (Attachment attachment : list) {
				Map<String, Object> info = new LinkedHashMap<String, Object>();
				info.put("id", attachment.id);
				info.put("globalId", attachment.globalId);
				info.put("contentType", attachment.contentType);
				info.put("size", attachment.data.length);
				info.put("name", attachment.name);
				infos.add(info);
			}
			call.json(Collections.singletonMap("attachmentInfos", infos));
		} else if (parts.length == 6 && parts[4].equals("attachments") && list != null) {
			for (Attachment attachment : list)
				if (String.valueOf(attachment.id).equals(parts[5])) {
					call.send(200, attachment.contentType, attachment.data);
					return;
				}
			call.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		} else {
			call.error(400, "Invalid URL: " + call.path);
		}
	}

	private static Map<String, Object> error(int code, String description) {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", code);
		error.put("description", description);
		return error;
	}

	/** The attachments of the layer's features, by object id; at first those of its data. */
	private static synchronized Map<Long, List<Attachment>> attachments(String service, JsonNode layer) throws IOException {
		String key = service + "/" + layer.path("id").asText();
		if (!attachments.containsKey(key)) {
			Map<Long, List<Attachment>> byFeature = new ConcurrentHashMap<Long, List<Attachment>>();
			for (JsonNode feature : layer.path("features"))
				byFeature.put(feature.path("attributes").path(layer.path("objectIdField").getTextValue()).asLong(),
						Collections.synchronizedList(new ArrayList<Attachment>()));
			for (JsonNode a : layer.path("attachments"))
				byFeature.get(a.path("objectId").asLong()).add(new Attachment(a.path("id").asLong(), a.path("name").asText(),
						a.path("contentType").asText(), StandInServer.read(ServiceRoutes.class.getResourceAsStream(
								"data/services/" + service + "/attachments/" + a.path("name").asText()))));
			attachments.put(key, byFeature);
		}
		return attachments.get(key);
	}

	/** An attachment id above those the layer's attachments have or had. */
	private static synchronized long nextId(String service, JsonNode layer) throws IOException {
		long id = 0;
		for (List<Attachment> list : attachments(service, layer).values())
			for (Attachment attachment : list)
				id = Math.max(id, attachment.id);
		return nextId(service + "/" + layer.path("id") + "/attachments", id);
	}

	/** An id above the highest one and above those given before under the key: deleted ids are not given again. */
	private static synchronized long nextId(String key, long highest) {
		long id = Math.max(highest, lastIds.containsKey(key) ? lastIds.get(key) : 0) + 1;
		lastIds.put(key, id);
		return id;
	}

	/**
	 * Draws the features of the visible layers (all the service's layers that are visible by
	 * default, changed by layers=show|hide|include|exclude:ids) within bbox into an image of size
	 * pixels, in imageSR (else bboxSR, else the service's), and answers with the PNG (f=image) or
	 * with where to get it (f=json).
	 */
	private static void export(StandInServer.Call call, String name, JsonNode service) throws IOException {
		SpatialReference serviceSR = SpatialReference.fromJson(service.path("spatialReference").traverse());
		SpatialReference bboxSR = spatialReference(call.param("bboxSR"), serviceSR);
		SpatialReference imageSR = spatialReference(call.param("imageSR"), bboxSR);
		String[] size = (call.param("size") == null ? "400,400" : call.param("size")).split(",");
		String[] bbox = String.valueOf(call.param("bbox")).split(",");
		if (bbox.length != 4 || size.length != 2) {
			call.error(400, "Unable to complete operation: invalid bbox or size");
			return;
		}
		Envelope extent = (Envelope) GeometryEngine.project(new Envelope(Double.parseDouble(bbox[0]),
				Double.parseDouble(bbox[1]), Double.parseDouble(bbox[2]), Double.parseDouble(bbox[3])), bboxSR, imageSR);
		int width = Integer.parseInt(size[0].trim()), height = Integer.parseInt(size[1].trim());
		if (!"image".equals(call.param("f"))) {
			Map<String, String> params = new LinkedHashMap<String, String>(call.params);
			params.put("f", "image");
			// With f=json the href is this same export URL with f=image, so the image is drawn
			// again when it is fetched; a real server renders the image once, writes it to its
			// output directory and links to that file.
			StringBuilder href = new StringBuilder(call.exchange instanceof HttpsExchange ? StandInServer.https()
					: StandInServer.http()).append(call.path);
			for (Map.Entry<String, String> param : params.entrySet())
				href.append(href.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("href", href.toString());
			answer.put("width", width);
			answer.put("height", height);
			answer.put("extent", StandInServer.JSON.readTree(GeometryEngine.geometryToJson(imageSR, extent)));
			call.json(answer);
			return;
		}
		// The image is always a PNG: format, dpi, layerDefs and each layer's drawingInfo renderer
		// are ignored, and every feature gets the fixed colours below, whereas a real export
		// honours the requested format and draws each layer with its own symbols within its
		// definition expression.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (!"true".equals(call.param("transparent"))) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
		}
		// The x and y scales are taken apart, so a bbox whose aspect differs from the size
		// stretches the drawing; a real server widens the extent to the image's aspect instead and
		// answers with that extent.
		double sx = width / extent.getWidth(), sy = height / extent.getHeight();
		List<JsonNode> layers = new ArrayList<JsonNode>();
		for (JsonNode layer : service.path("layers"))
			layers.add(0, layer);
		// the first layer is drawn last, on top
		for (JsonNode layer : layers)
			if (visible(layer, call.param("layers")))
				for (JsonNode feature : data(name + "/" + layer.path("id") + ".json").path("features")) {
					JsonNode geometry = project(feature.path("geometry"), serviceSR, imageSR);
					Path2D path = new Path2D.Double();
					for (JsonNode line : geometry.has("rings") ? geometry.path("rings") : geometry.path("paths"))
						for (int i = 0; i < line.size(); i++) {
							double x = (line.get(i).get(0).asDouble() - extent.getXMin()) * sx;
							double y = (extent.getYMax() - line.get(i).get(1).asDouble()) * sy;
							if (i == 0)
								path.moveTo(x, y);
							else
								path.lineTo(x, y);
						}
					List<JsonNode> points = new ArrayList<JsonNode>();
					if (geometry.has("x"))
						points.add(StandInServer.JSON.readTree("[" + geometry.path("x") + "," + geometry.path("y") + "]"));
					for (JsonNode point : geometry.path("points"))
						points.add(point);
					for (JsonNode point : points) {
						g.setColor(new Color(168, 0, 0));
						g.fillOval((int) ((point.get(0).asDouble() - extent.getXMin()) * sx) - 3,
								(int) ((extent.getYMax() - point.get(1).asDouble()) * sy) - 3, 7, 7);
					}
					if (geometry.has("rings")) {
						g.setColor(new Color(255, 235, 190, 200));
						g.fill(path);
					}
					g.setColor(geometry.has("rings") ? new Color(110, 110, 110) : new Color(0, 112, 255));
					g.setStroke(new BasicStroke(1.5f));
					g.draw(path);
				}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		call.send(200, "image/png", png.toByteArray());
	}

	/**
	 * MapServer/legend: for each layer with a renderer, one entry per symbol class (one for a
	 * simple renderer) with its label and a 20 by 20 PNG of its symbol.
	 */
	private static void legend(StandInServer.Call call, String name, JsonNode service) throws IOException {
		List<Map<String, Object>> layers = new ArrayList<Map<String, Object>>();
		for (JsonNode serviceLayer : service.path("layers")) {
			JsonNode layer = data(name + "/" + serviceLayer.path("id") + ".json");
			JsonNode renderer = layer == null ? null : layer.path("drawingInfo").path("renderer");
			if (renderer == null || renderer.isMissingNode())
				continue;
			List<JsonNode> classes = new ArrayList<JsonNode>();
			for (JsonNode info : renderer.has("classBreakInfos") ? renderer.path("classBreakInfos")
					: renderer.path("uniqueValueInfos"))
				classes.add(info);
			if (renderer.has("symbol"))
				classes.add(renderer);
			List<Map<String, Object>> legend = new ArrayList<Map<String, Object>>();
			for (JsonNode symbolClass : classes) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("label", symbolClass.path("label").asText());
				entry.put("imageData", java.util.Base64.getEncoder().encodeToString(swatch(symbolClass.path("symbol"))));
				entry.put("contentType", "image/png");
				entry.put("height", 20);
				entry.put("width", 20);
				legend.add(entry);
			}
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("layerId", layer.path("id").asInt());
			answer.put("layerName", layer.path("name").asText());
			answer.put("layerType", layer.path("type").asText());
			answer.put("minScale", layer.path("minScale").asDouble());
			answer.put("maxScale", layer.path("maxScale").asDouble());
			answer.put("legend", legend);
			layers.add(answer);
		}
		call.json(Collections.singletonMap("layers", layers));
	}

	/** A 20 by 20 PNG of a symbol: a filled square, a marker circle or a line, in its colours. */
	private static byte[] swatch(JsonNode symbol) throws IOException {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		String type = symbol.path("type").asText();
		JsonNode outline = symbol.path("outline");
		// Only simple fill and simple marker symbols get a shape; their style is ignored, and any
		// other type, picture symbols included, draws as a horizontal line in the symbol's colour
		// or stays blank without one, whereas a real legend renders each symbol as it is drawn on
		// the map.
		if (type.equals("esriSFS")) {
			g.setColor(rgba(symbol.path("color")));
			g.fillRect(2, 2, 16, 16);
		} else if (type.equals("esriSMS")) {
			int size = Math.max(2, Math.min(18, (int) Math.round(symbol.path("size").asDouble(8) * 4 / 3)));
			g.setColor(rgba(symbol.path("color")));
			g.fillOval(10 - size / 2, 10 - size / 2, size, size);
		} else {
			outline = symbol;
		}
		if (outline.has("color")) {
			g.setColor(rgba(outline.path("color")));
			g.setStroke(new BasicStroke((float) Math.max(1, outline.path("width").asDouble(1))));
			if (outline == symbol)
				g.drawLine(2, 10, 18, 10);
			else if (type.equals("esriSFS"))
				g.drawRect(2, 2, 16, 16);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Color rgba(JsonNode color) {
		return new Color(color.path(0).asInt(), color.path(1).asInt(), color.path(2).asInt(), color.path(3).asInt(255));
	}

	/** Whether the service layer is drawn, by its default visibility and the layers parameter. */
	private static boolean visible(JsonNode layer, String layers) {
		boolean visible = layer.path("defaultVisibility").asBoolean(true);
		if (layers == null || !layers.contains(":"))
			return visible;
		String operation = layers.substring(0, layers.indexOf(':'));
		boolean listed = Arrays.asList(layers.substring(layers.indexOf(':') + 1).split("\\s*,\\s*"))
				.contains(layer.path("id").asText());
		if (operation.equals("show"))
			return listed;
		if (operation.equals("include"))
			return visible || listed;
		return visible && !listed;
	}

	/**
	 * MapServer/find: the features of the layers asked for (all when none are), within each one's
	 * definition in layerDefs ({"<id>":"<where>"}), whose text fields (or the searchFields asked
	 * for) hold the searchText, as a part (contains, the default) or whole, case ignored: one
	 * result per field found, with the geometry in sr unless returnGeometry=false.
	 */
	private static void find(StandInServer.Call call, String name, JsonNode service) throws IOException {
		String text = call.param("searchText");
		if (text == null || text.isEmpty()) {
			call.error(400, "Unable to complete operation: searchText is required");
			return;
		}
		boolean contains = !"false".equals(call.param("contains"));
		String searchFields = call.param("searchFields"), layers = call.param("layers");
		List<String> fields = searchFields == null || searchFields.isEmpty() ? null
				: Arrays.asList(searchFields.toUpperCase().split("\\s*,\\s*"));
		List<String> ids = layers == null || layers.isEmpty() ? null : Arrays.asList(layers.split("\\s*,\\s*"));
		JsonNode definitions = call.param("layerDefs") == null ? StandInServer.JSON.createObjectNode()
				: StandInServer.JSON.readTree(call.param("layerDefs"));
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (JsonNode info : service.path("layers")) {
			String id = info.path("id").asText();
			JsonNode layer = data(name + "/" + id + ".json");
			if (layer == null || ids != null && !ids.contains(id))
				continue;
			SpatialReference from = SpatialReference.fromJson(layer.path("extent").path("spatialReference").traverse());
			SpatialReference to = spatialReference(call.param("sr"), from);
			List<Object> values = new ArrayList<Object>();
			List<JsonNode> features;
			try {
				features = select(layer, condition(layer, definitions.path(id).getTextValue(), null, values), values);
			} catch (SQLException e) {
				call.error(400, "Unable to complete operation: " + e.getMessage());
				return;
			}
			for (JsonNode feature : features)
				for (JsonNode field : layer.path("fields")) {
					String fieldName = field.path("name").getTextValue();
					JsonNode value = feature.path("attributes").get(fieldName);
					if (value == null || value.isNull() || (fields == null ? !"esriFieldTypeString".equals(field.path("type").getTextValue())
							: !fields.contains(fieldName.toUpperCase())))
						continue;
					String found = value.asText();
					if (contains ? !found.toLowerCase().contains(text.toLowerCase()) : !found.equalsIgnoreCase(text))
						continue;
					Map<String, Object> result = new LinkedHashMap<String, Object>();
					result.put("layerId", info.path("id").asInt());
					result.put("layerName", layer.path("name").getTextValue());
					result.put("displayFieldName", layer.path("displayField").getTextValue());
					result.put("foundFieldName", fieldName);
					result.put("value", found);
					result.put("attributes", feature.path("attributes"));
					result.put("geometryType", layer.path("geometryType").getTextValue());
					if (!"false".equals(call.param("returnGeometry")) && feature.has("geometry")) {
						ObjectNode geometry = (ObjectNode) project(feature.path("geometry"), from, to);
						geometry.putObject("spatialReference").put("wkid", to.getID());
						result.put("geometry", geometry);
					}
					results.add(result);
				}
		}
		call.json(Collections.singletonMap("results", results));
	}

	/**
	 * {layer}/generateRenderer: for a classBreaksDef, up to breakCount class breaks of the
	 * classificationField (normalized as asked) over the features that meet where, by equal
	 * interval, quantile or natural breaks (Jenks); for a uniqueValueDef, the distinct values of the
	 * uniqueValueFields with their counts. Each class gets the baseSymbol (a plain one of the
	 * layer's geometry when there is none) in its colour along the colorRamp.
	 */
	private static void generateRenderer(StandInServer.Call call, JsonNode layer) throws IOException {
		JsonNode definition = call.param("classificationDef") == null ? null
				: StandInServer.JSON.readTree(call.param("classificationDef"));
		String type = definition == null ? null : definition.path("type").getTextValue();
		List<JsonNode> features;
		try {
			List<Object> values = new ArrayList<Object>();
			features = select(layer, condition(layer, call.param("where"), null, values), values);
		} catch (SQLException e) {
			call.error(400, "Unable to complete operation: " + e.getMessage());
			return;
		}
		ObjectNode renderer = StandInServer.JSON.createObjectNode();
		ArrayNode classes;
		List<String> labels = new ArrayList<String>();
		if ("classBreaksDef".equals(type) && hasField(layer, definition.path("classificationField").getTextValue())) {
			String field = definition.path("classificationField").getTextValue();
			String normalization = definition.path("normalizationType").getTextValue();
			String byField = definition.path("normalizationField").getTextValue();
			List<Double> list = new ArrayList<Double>();
			double total = 0;
			for (JsonNode feature : features) {
				JsonNode value = feature.path("attributes").path(field), divisor = feature.path("attributes").path(String.valueOf(byField));
				if (!value.isNumber() || "esriNormalizeByField".equals(normalization) && (!divisor.isNumber() || divisor.asDouble() == 0)
						|| "esriNormalizeByLog".equals(normalization) && value.asDouble() <= 0)
					continue;
				total += value.asDouble();
				list.add("esriNormalizeByField".equals(normalization) ? value.asDouble() / divisor.asDouble()
						: "esriNormalizeByLog".equals(normalization) ? Math.log10(value.asDouble()) : value.asDouble());
			}
			double[] values = new double[list.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = "esriNormalizeByPercentOfTotal".equals(normalization) ? list.get(i) * 100 / total : list.get(i);
			Arrays.sort(values);
			String method = definition.path("classificationMethod").isTextual()
					? definition.path("classificationMethod").getTextValue() : "esriClassifyNaturalBreaks";
			int count = Math.min(definition.path("breakCount").asInt(5), values.length);
			// Only equal interval, quantile and natural breaks are computed; the standard
			// deviation, geometrical interval and defined interval methods a real server also
			// takes are answered here with a 400 error.
			double[] breaks = count < 1 ? new double[0] : method.equals("esriClassifyEqualInterval") ? equalInterval(values, count)
					: method.equals("esriClassifyQuantile") ? quantile(values, count)
					: method.equals("esriClassifyNaturalBreaks") ? naturalBreaks(values, count) : null;
			if (breaks == null) {
				call.error(400, "Unable to complete operation: unsupported classificationMethod " + method);
				return;
			}
			renderer.put("type", "classBreaks");
			renderer.put("field", field);
			renderer.put("classificationMethod", method);
			if (normalization != null && !normalization.equals("esriNormalizeByNone"))
				renderer.put("normalizationType", normalization);
			if ("esriNormalizeByField".equals(normalization))
				renderer.put("normalizationField", byField);
			if ("esriNormalizeByPercentOfTotal".equals(normalization))
				renderer.put("normalizationTotal", total);
			renderer.put("minValue", values.length == 0 ? 0 : values[0]);
			classes = renderer.putArray("classBreakInfos");
			double min = values.length == 0 ? 0 : values[0];
			for (double max : breaks)
				if (classes.size() == 0 || max > classes.get(classes.size() - 1).path("classMaxValue").asDouble()) {
					ObjectNode info = classes.addObject();
					info.put("classMinValue", min);
					info.put("classMaxValue", max);
					labels.add(number(min) + " - " + number(max));
					min = max;
				}
		} else if ("uniqueValueDef".equals(type) && definition.path("uniqueValueFields").size() > 0) {
			String delimiter = definition.path("fieldDelimiter").isTextual() ? definition.path("fieldDelimiter").getTextValue() : ",";
			Map<String, Integer> counts = new java.util.TreeMap<String, Integer>();
			renderer.put("type", "uniqueValue");
			for (int i = 0; i < Math.min(3, definition.path("uniqueValueFields").size()); i++) {
				if (!hasField(layer, definition.path("uniqueValueFields").get(i).asText())) {
					call.error(400, "Unable to complete operation: invalid field " + definition.path("uniqueValueFields").get(i));
					return;
				}
				renderer.put("field" + (i + 1), definition.path("uniqueValueFields").get(i).asText());
			}
			renderer.put("fieldDelimiter", delimiter);
			for (JsonNode feature : features) {
				StringBuilder value = new StringBuilder();
				for (int i = 1; renderer.has("field" + i); i++)
					value.append(i == 1 ? "" : delimiter).append(feature.path("attributes").path(renderer.path("field" + i).asText()).asText());
				counts.put(value.toString(), counts.containsKey(value.toString()) ? counts.get(value.toString()) + 1 : 1);
			}
			classes = renderer.putArray("uniqueValueInfos");
			for (Map.Entry<String, Integer> value : counts.entrySet()) {
				ObjectNode info = classes.addObject();
				info.put("value", value.getKey());
				info.put("count", value.getValue());
				labels.add(value.getKey());
			}
		} else {
			call.error(400, "Unable to complete operation: invalid classificationDef");
			return;
		}
		String geometryType = layer.path("geometryType").asText();
		JsonNode base = definition.get("baseSymbol") != null ? definition.get("baseSymbol") : StandInServer.JSON.readTree(
				geometryType.endsWith("Polygon") ? "{\"type\":\"esriSFS\",\"style\":\"esriSFSSolid\",\"color\":[200,200,200,255]}"
						: geometryType.endsWith("Polyline") ? "{\"type\":\"esriSLS\",\"style\":\"esriSLSSolid\",\"color\":[200,200,200,255],\"width\":1}"
								: "{\"type\":\"esriSMS\",\"style\":\"esriSMSCircle\",\"color\":[200,200,200,255],\"size\":8}");
		for (int i = 0; i < classes.size(); i++) {
			ObjectNode symbol = (ObjectNode) StandInServer.JSON.readTree(base.toString());
			if (definition.has("colorRamp"))
				symbol.put("color", color(definition.get("colorRamp"), classes.size() < 2 ? 0 : i / (classes.size() - 1.0)));
			((ObjectNode) classes.get(i)).put("label", labels.get(i));
			((ObjectNode) classes.get(i)).put("description", "");
			((ObjectNode) classes.get(i)).put("symbol", symbol);
		}
		call.json(renderer);
	}

	private static boolean hasField(JsonNode layer, String name) {
		for (JsonNode field : layer.path("fields"))
			if (field.path("name").asText().equals(name))
				return true;
		return false;
	}

	/** The upper bounds of count classes of equal width between the least and the greatest value. */
	private static double[] equalInterval(double[] sorted, int count) {
		double[] breaks = new double[count];
		double min = sorted[0], max = sorted[sorted.length - 1];
		for (int i = 1; i <= count; i++)
			breaks[i - 1] = i == count ? max : min + i * (max - min) / count;
		return breaks;
	}

	/** The upper bounds of count classes holding (about) the same number of values. */
	private static double[] quantile(double[] sorted, int count) {
		double[] breaks = new double[count];
		for (int i = 1; i <= count; i++)
			breaks[i - 1] = sorted[(int) Math.ceil((double) i * sorted.length / count) - 1];
		return breaks;
	}

	/** The upper bounds of count classes with the least sum of squared deviations within them (Jenks). */
	private static double[] naturalBreaks(double[] sorted, int count) {
		int n = sorted.length;
		double[][] variance = new double[n + 1][count + 1];
		int[][] lower = new int[n + 1][count + 1];
		for (int j = 1; j <= count; j++) {
			lower[1][j] = 1;
			for (int i = 2; i <= n; i++)
				variance[i][j] = Double.MAX_VALUE;
		}
		for (int l = 2; l <= n; l++) {
			double sum = 0, squares = 0, deviation = 0;
			for (int m = 1; m <= l; m++) {
				int first = l - m + 1;
				double value = sorted[first - 1];
				sum += value;
				squares += value * value;
				deviation = squares - sum * sum / m;
				if (first > 1)
					for (int j = 2; j <= count; j++)
						if (variance[l][j] >= deviation + variance[first - 1][j - 1]) {
							lower[l][j] = first;
							variance[l][j] = deviation + variance[first - 1][j - 1];
						}
			}
			lower[l][1] = 1;
			variance[l][1] = deviation;
		}
		double[] breaks = new double[count];
		for (int j = count, end = n; j >= 1; end = lower[end][j] - 1, j--)
			breaks[j - 1] = sorted[end - 1];
		return breaks;
	}

	/** The colour at t (0 to 1) along an algorithmic ramp (RGB between fromColor and toColor) or a multipart one. */
	private static JsonNode color(JsonNode ramp, double t) {
		JsonNode parts = ramp.path("colorRamps");
		if ("multipart".equals(ramp.path("type").asText()) && parts.size() > 0) {
			int part = Math.min((int) (t * parts.size()), parts.size() - 1);
			return color(parts.get(part), t * parts.size() - part);
		}
		ArrayNode color = StandInServer.JSON.createArrayNode();
		for (int i = 0; i < 4; i++) {
			double from = ramp.path("fromColor").path(i).asDouble(255), to = ramp.path("toColor").path(i).asDouble(255);
			color.add((int) Math.round(from + (to - from) * t));
		}
		return color;
	}

	private static String number(double value) {
		return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/** A data file under data/services/; null when there is none. */
	private static JsonNode data(String name) throws IOException {
		if (!files.containsKey(name) && ServiceRoutes.class.getResource("data/services/" + name) != null)
			files.putIfAbsent(name, StandInServer.data("services/" + name));
		return files.get(name);
	}

}
