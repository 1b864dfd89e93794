/*
 * Stand-in for the map and feature services of a map server, which can't be had here. Under
 * /arcgis/rest/services/ it serves each service in data/services/<name>/ as a map service
 * (<name>/MapServer, also as secure/<name>/MapServer, which takes a valid token only) and as a
 * feature service (<name>/FeatureServer): the service JSON, each layer's JSON from <id>.json
 * (less its "features" and "attachments", which are the layer's data), query and
 * queryRelatedRecords (where clauses and definition expressions are evaluated by SQLite over the
 * layer's features), the attachments of a feature (those in the data, files under attachments/,
 * and those added with addAttachment while the server runs) and export, which draws the
 * features of the visible layers over the requested extent into a PNG of the requested size.
 */
package server;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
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
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class ServiceRoutes {

	private static final String SERVICES = "/arcgis/rest/services/";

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
	}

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
		if (parts.length == 2) {
			call.json(service);
		} else if (parts.length == 3 && parts[2].equals("export") && parts[1].equals("MapServer")) {
			export(call, parts[0], service);
		} else if (layer == null) {
			call.error(400, "Invalid URL: " + path);
		} else if (parts.length == 3) {
			((ObjectNode) layer).remove(Arrays.asList("features", "attachments"));
			if (parts[1].equals("MapServer"))
				((ObjectNode) layer).put("capabilities", service.path("capabilities").getTextValue());
			call.json(layer);
		} else if (parts.length == 4 && parts[3].equals("query")) {
			query(call, layer);
		} else if (parts.length == 4 && parts[3].equals("queryRelatedRecords")) {
			queryRelatedRecords(call, parts[0], layer);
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
			features = select(layer, where, values);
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
		call.json(answer);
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
		JsonNode features = layer.path("features");
		List<JsonNode> selected = new ArrayList<JsonNode>();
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
	 * {layer}/{oid}/attachments: lists them; {layer}/{oid}/attachments/{id}: the attachment itself.
	 */
	private static void attachment(StandInServer.Call call, String[] parts, JsonNode layer) throws IOException {
		long oid = Long.parseLong(parts[3]);
		List<Attachment> list = attachments(parts[0], layer).get(oid);
		if (parts.length == 5 && parts[4].equals("addAttachment") && parts[1].equals("FeatureServer")) {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			Matcher type = Pattern.compile("boundary=\"?([^\";]+)")
					.matcher(String.valueOf(call.exchange.getRequestHeaders().getFirst("Content-Type")));
			Attachment upload = type.find() ? upload(call.body, type.group(1), nextId(attachments(parts[0], layer))) : null;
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
						a.path("contentType").asText(), read(ServiceRoutes.class.getResourceAsStream(
								"data/services/" + service + "/attachments/" + a.path("name").asText()))));
			attachments.put(key, byFeature);
		}
		return attachments.get(key);
	}

	private static synchronized long nextId(Map<Long, List<Attachment>> byFeature) {
		long id = 0;
		for (List<Attachment> list : byFeature.values())
			for (Attachment attachment : list)
				id = Math.max(id, attachment.id);
		return id + 1;
	}

	/** The file part "attachment" of a multipart/form-data body; null when there is none. */
	private static Attachment upload(byte[] body, String boundary, long id) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			String headers = end < 0 ? "" : part.substring(0, end);
			Matcher name = Pattern.compile("name=\"attachment\"; filename=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
			if (name.find())
				return new Attachment(id, name.group(1), type.find() ? type.group(1) : "application/octet-stream",
						part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return null;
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
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (!"true".equals(call.param("transparent"))) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
		}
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

	/** A data file under data/services/; null when there is none. */
	private static JsonNode data(String name) throws IOException {
		return ServiceRoutes.class.getResource("data/services/" + name) == null ? null : StandInServer.data("services/" + name);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
