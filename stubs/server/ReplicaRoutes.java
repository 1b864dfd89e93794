/*
 * Stand-in for the sync operations of a feature service, which can't be had here. For each
 * service of NAMES, under <name>/FeatureServer: createReplica, a job that takes the features of
 * the requested layers that meet the layer queries and the extent (read through the service's own
 * query) and writes them, with the layers' JSON and (returnAttachments) their attachments, into a
 * geodatabase file of the local store's format (see GdbStore); with registerExistingData it only
 * registers a replica of them; jobs/<id>, Pending at the first status request, then Completed
 * with the replica's id, server generations and result URL, or Failed with the error;
 * replicafiles/<name>, the jobs' result files; uploads/upload, a multipart file kept under an item
 * id; synchronizeReplica, a job that applies the edits of an uploaded client delta through the
 * service's applyEdits and answers with a delta file of the edits it refused and the server's
 * changes since the replica last synced, or with NoEdits; unRegisterReplica. A replica keeps the
 * features it holds, so its changes are those between them and the served features. The service's
 * own JSON (ServiceRoutes) says it is sync enabled (withSync).
 */
package server;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;

import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Keeps replicas, jobs, uploads and result files in static maps that every registered route shares
 * for the life of the process. All calls come in through answer. The replica work reads and writes
 * the service's features by HTTP requests back to the same server's own feature service routes
 * (rest), so those routes must be registered and listening. Polls of jobs/<id> only report results
 * that were already stored when the job was submitted.
 */
public final class ReplicaRoutes {

	private static final String SERVICES = "/gis/rest/services/";
	/** The feature services whose replicas are served. */
	private static final String[] NAMES = { "LandRecords" };

	/** The server generation; it grows with each replica made or synced. */
	private static final AtomicLong generation = new AtomicLong(1000);

	/** A replica: the request that made it and the features it holds, by layer and object id. */
	private static final class Replica {
		final String id = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		final String name;
		final String service;
		final Map<String, String> request;
		final Map<Integer, String> oidFields = new LinkedHashMap<Integer, String>();
		final Map<Integer, String> layerNames = new LinkedHashMap<Integer, String>();
		Map<Integer, Map<Long, JsonNode>> features = new LinkedHashMap<Integer, Map<Long, JsonNode>>();
		long gen;

		Replica(String service, Map<String, String> request) {
			this.service = service;
			this.request = request;
			name = service.substring(SERVICES.length(), service.indexOf('/', SERVICES.length())) + "_"
					+ id.substring(1, 9);
		}

		/** {replicaName, replicaID, replicaServerGen, layerServerGens}. */
		Map<String, Object> description() {
			Map<String, Object> description = new LinkedHashMap<String, Object>();
			description.put("replicaName", name);
			description.put("replicaID", id);
			description.put("replicaServerGen", gen);
			ArrayNode gens = StandInServer.JSON.createArrayNode();
			for (Integer layer : features.keySet()) {
				ObjectNode layerGen = gens.addObject();
				layerGen.put("id", layer);
				layerGen.put("serverGen", gen);
			}
			description.put("layerServerGens", gens);
			return description;
		}
	}

	/** A job: the result it completes with, or the error it fails with, and how often it was asked. */
	private static final class Job {
		final String id = UUID.randomUUID().toString().replace("-", "");
		final long submitted = System.currentTimeMillis();
		final Map<String, Object> result = new LinkedHashMap<String, Object>();
		JsonNode error;
		int polls;
	}

	/** The error object a request to the service answered with. */
	private static final class ServiceError extends Exception {
		private static final long serialVersionUID = 1L;
		final JsonNode error;

		ServiceError(JsonNode error) {
			super(error.path("message").asText());
			this.error = error;
		}

		ServiceError(int code, String message) {
			this(error(code, message));
		}

		private static ObjectNode error(int code, String message) {
			ObjectNode error = StandInServer.JSON.createObjectNode();
			error.put("code", code);
			error.put("message", message);
			return error;
		}
	}

	private static final Map<String, Replica> replicas = new ConcurrentHashMap<String, Replica>();
	private static final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private static final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	/** The result files, by "<service>/<name>". */
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	private ReplicaRoutes() {
	}

	static void register(StandInServer server) {
		for (String name : NAMES)
			for (String operation : new String[] { "createReplica", "synchronizeReplica", "unRegisterReplica", "jobs/",
					"uploads/", "replicafiles/" })
				server.route(SERVICES + name + "/FeatureServer/" + operation, call -> answer(SERVICES + name + "/FeatureServer", call));
	}

	/**
	 * The feature service JSON of a service whose replicas are served, as a sync-enabled service
	 * describes itself (syncEnabled, syncCapabilities, the Sync capability); others' unchanged.
	 */
	static JsonNode withSync(String name, JsonNode service) throws IOException {
		if (!Arrays.asList(NAMES).contains(name))
			return service;
		ObjectNode sync = (ObjectNode) StandInServer.JSON.readTree(StandInServer.JSON.writeValueAsBytes(service));
		sync.put("syncEnabled", true);
		ObjectNode capabilities = sync.putObject("syncCapabilities");
		for (String capability : new String[] { "supportsAsync", "supportsRegisteringExistingData",
				"supportsSyncDirectionControl", "supportsPerLayerSync", "supportsPerReplicaSync" })
			capabilities.put(capability, true);
		capabilities.put("supportsRollbackOnFailure", false);
		if (!sync.path("capabilities").asText().contains("Sync"))
			sync.put("capabilities", sync.path("capabilities").asText() + ",Sync");
		return sync;
	}

	private static void answer(String service, StandInServer.Call call) throws IOException {
		String[] parts = call.path.substring(service.length() + 1).split("/");
		Job job = parts.length == 2 && parts[0].equals("jobs") ? jobs.get(parts[1]) : null;
		if (parts.length == 1 && parts[0].equals("createReplica")) {
			createReplica(call, service);
		} else if (parts.length == 1 && parts[0].equals("synchronizeReplica")) {
			synchronizeReplica(call, service);
		} else if (parts.length == 1 && parts[0].equals("unRegisterReplica")) {
			unRegisterReplica(call, service);
		} else if (parts.length == 2 && parts[0].equals("uploads") && parts[1].equals("upload")) {
			upload(call);
		} else if (job != null) {
			status(call, job);
		} else if (parts.length == 2 && parts[0].equals("replicafiles") && files.containsKey(service + "/" + parts[1])) {
			call.send(200, parts[1].endsWith(".json") ? "text/plain;charset=UTF-8" : "application/octet-stream",
					files.get(service + "/" + parts[1]));
		} else {
			call.error(404, "Not found: " + call.path);
		}
	}

	/** The base of the links in answers: the listener the call came to. */
	private static String base(StandInServer.Call call) {
		return call.exchange instanceof HttpsExchange ? StandInServer.https() : StandInServer.http();
	}

	private static void submitted(StandInServer.Call call, String service, Job job) throws IOException {
		jobs.put(job.id, job);
		call.json(Collections.singletonMap("statusUrl", base(call) + service + "/jobs/" + job.id));
	}

	/**
	 * createReplica: the layers (each must be one of the service's), layerQueries, geometry with
	 * inSR, outSR (the replica's spatial reference), registerExistingData.
	 */
	private static void createReplica(StandInServer.Call call, String service) throws IOException {
		Replica replica = new Replica(service, new LinkedHashMap<String, String>(call.params));
		Map<Integer, JsonNode> layers = new LinkedHashMap<Integer, JsonNode>();
		try {
			for (String id : String.valueOf(call.param("layers")).split("\\s*,\\s*"))
				layers.put(Integer.valueOf(id), rest(service + "/" + id, Collections.<String, String>emptyMap()));
		} catch (ServiceError | NumberFormatException e) {
			call.error(400, "Unable to create replica: invalid layers " + call.param("layers"));
			return;
		}
		for (Map.Entry<Integer, JsonNode> layer : layers.entrySet()) {
			replica.oidFields.put(layer.getKey(), layer.getValue().path("objectIdField").asText());
			replica.layerNames.put(layer.getKey(), layer.getValue().path("name").asText());
		}
		// The replica is built and written before the answer is sent, and the answer is always a
		// statusUrl because async is never read. The ArcGIS feature service answers with the
		// replica itself when async is false, and otherwise runs the job in the background.
		Job job = new Job();
		try {
			replica.features = select(replica);
			replica.gen = generation.incrementAndGet();
			// dataFormat and transportType are never read, so the result is always a file at a
			// resultUrl. The ArcGIS service can also return the data embedded in the answer or in
			// other formats.
			String file = replica.name + (isTrue(call.param("registerExistingData")) ? ".json" : ".geodatabase");
			if (file.endsWith(".json")) {
				files.put(service + "/" + file, StandInServer.JSON.writeValueAsBytes(replica.description()));
				job.result.put("responseType", "esriReplicaResponseTypeRegisterData");
			} else {
				files.put(service + "/" + file, geodatabase(replica, layers, base(call) + service));
			}
			job.result.put("resultUrl", base(call) + service + "/replicafiles/" + file);
			job.result.putAll(replica.description());
			replicas.put(replica.id, replica);
		} catch (ServiceError e) {
			job.error = e.error;
		}
		submitted(call, service, job);
	}

	private static boolean isTrue(String value) {
		return "true".equalsIgnoreCase(value);
	}

	/**
	 * The features of each layer of the replica that its request takes, by object id, in the
	 * replica's spatial reference: none for the query option none, all for all, those that meet
	 * the where clause (and the geometry when useGeometry) for useFilter, and those that meet the
	 * geometry when the layer has no query.
	 */
	private static Map<Integer, Map<Long, JsonNode>> select(Replica replica) throws IOException, ServiceError {
		Map<String, String> request = replica.request;
		JsonNode queries = StandInServer.JSON.readTree(request.containsKey("layerQueries") ? request.get("layerQueries") : "{}");
		Map<Integer, Map<Long, JsonNode>> selected = new LinkedHashMap<Integer, Map<Long, JsonNode>>();
		for (Integer id : replica.oidFields.keySet()) {
			Map<Long, JsonNode> features = new LinkedHashMap<Long, JsonNode>();
			selected.put(id, features);
			JsonNode query = queries.path(String.valueOf(id));
			String option = query.path("queryOption").asText();
			if (option.equals("none"))
				continue;
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("where", option.equals("useFilter") ? query.path("where").asText() : "1=1");
			if (request.get("geometry") != null && !option.equals("all")
					&& (!option.equals("useFilter") || query.path("useGeometry").asBoolean())) {
				params.put("geometry", request.get("geometry"));
				params.put("geometryType", request.get("geometryType"));
				params.put("inSR", request.get("inSR"));
				params.put("spatialRel", "esriSpatialRelIntersects");
			}
			params.put("outFields", "*");
			params.put("outSR", request.get("outSR"));
			for (JsonNode feature : rest(replica.service + "/" + id + "/query", params).path("features"))
				features.put(feature.path("attributes").path(replica.oidFields.get(id)).asLong(), feature);
		}
		return selected;
	}

	/** jobs/<id>: Pending at the first request, then Completed with the job's result, or Failed. */
	private static void status(StandInServer.Call call, Job job) throws IOException {
		boolean done;
		synchronized (job) {
			// The first poll of a job reports Pending and every later poll reports its final
			// state. This is only a count of polls, because the work is already done, unlike a
			// real job, whose status follows its progress.
			done = ++job.polls > 1;
		}
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("status", !done ? "Pending" : job.error == null ? "Completed" : "Failed");
		status.put("submissionTime", job.submitted);
		status.put("lastUpdatedTime", System.currentTimeMillis());
		if (done && job.error == null)
			status.putAll(job.result);
		if (done && job.error != null)
			status.put("error", job.error);
		call.json(status);
	}

	/** uploads/upload: the part "file" of a multipart form, kept under a new item id. */
	private static void upload(StandInServer.Call call) throws IOException {
		String[] file = call.part("file");
		if (file == null) {
			call.error(400, "Unable to upload item: the form has no file");
			return;
		}
		String id = "i" + UUID.randomUUID().toString().replace("-", "");
		uploads.put(id, file[2].getBytes(StandardCharsets.ISO_8859_1));
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("itemID", id);
		item.put("itemName", file[0]);
		item.put("date", System.currentTimeMillis());
		item.put("committed", true);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", true);
		answer.put("item", item);
		call.json(answer);
	}

	/**
	 * synchronizeReplica: replicaID, editsUploadID (the client delta), syncDirection or syncLayers
	 * (each layer's direction). An unknown replica is an error of the request.
	 */
	private static void synchronizeReplica(StandInServer.Call call, String service) throws IOException {
		Replica replica = replicas.get(String.valueOf(call.param("replicaID")));
		if (replica == null || !replica.service.equals(service)) {
			call.error(400, "Unable to synchronize replica: replica " + call.param("replicaID") + " is not registered");
			return;
		}
		// As with createReplica, the edits are applied and the delta is written before the
		// statusUrl is returned, whatever async says.
		Job job = new Job();
		synchronized (replica) {
			try {
				job.result.putAll(synchronize(call, replica));
				job.result.putAll(replica.description());
			} catch (ServiceError e) {
				job.error = e.error;
			}
		}
		submitted(call, service, job);
	}

	/**
	 * Applies the uploaded edits of the layers that upload, then gives the changes between the
	 * features the replica then holds and the served ones for the layers that download, in a
	 * delta file {replicaID, replicaServerGen, layerServerGens, edits: [{id, adds, updates,
	 * deletes}], editErrors: [{layerId, tableName, objectId, editOperation, error}]}, or NoEdits.
	 */
	private static Map<String, Object> synchronize(StandInServer.Call call, Replica replica) throws IOException, ServiceError {
		Map<Integer, String> directions = new HashMap<Integer, String>();
		if (call.param("syncLayers") != null)
			for (JsonNode layer : StandInServer.JSON.readTree(call.param("syncLayers")))
				directions.put(layer.path("id").asInt(), layer.path("syncDirection").asText());
		for (Integer id : replica.features.keySet())
			if (!directions.containsKey(id))
				directions.put(id, call.param("syncDirection") == null ? "bidirectional" : call.param("syncDirection"));
		Map<Integer, Map<Long, JsonNode>> held = new LinkedHashMap<Integer, Map<Long, JsonNode>>();
		for (Map.Entry<Integer, Map<Long, JsonNode>> layer : replica.features.entrySet())
			held.put(layer.getKey(), new LinkedHashMap<Long, JsonNode>(layer.getValue()));
		ArrayNode errors = StandInServer.JSON.createArrayNode();
		String upload = call.param("editsUploadID");
		if (upload != null && !upload.isEmpty()) {
			byte[] delta = uploads.remove(upload);
			if (delta == null)
				throw new ServiceError(400, "Unable to synchronize replica: no upload " + upload);
			for (JsonNode edits : StandInServer.JSON.readTree(delta).path("edits")) {
				int id = edits.path("id").asInt();
				if (held.containsKey(id) && directions.get(id).matches("upload|bidirectional"))
					applyEdits(replica, id, edits, held.get(id), errors);
			}
		}
		Map<Integer, Map<Long, JsonNode>> served = select(replica);
		ArrayNode changes = StandInServer.JSON.createArrayNode();
		for (Integer id : held.keySet()) {
			boolean download = directions.get(id).matches("download|bidirectional");
			if (download)
				changes(id, held.get(id), served.get(id), changes);
			replica.features.put(id, download ? served.get(id) : held.get(id));
		}
		replica.gen = generation.incrementAndGet();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (changes.size() == 0 && errors.size() == 0) {
			result.put("responseType", "esriReplicaResponseTypeNoEdits");
			return result;
		}
		Map<String, Object> delta = replica.description();
		delta.put("edits", changes);
		delta.put("editErrors", errors);
		String file = replica.name + "_delta_" + replica.gen + ".json";
		files.put(replica.service + "/" + file, StandInServer.JSON.writeValueAsBytes(delta));
		result.put("resultUrl", base(call) + replica.service + "/replicafiles/" + file);
		result.put("responseType", "esriReplicaResponseTypeEdits");
		return result;
	}

	/**
	 * Applies a layer's edits of a client delta, {id, adds, updates, deletes} (features in the
	 * replica's spatial reference), through the layer's applyEdits. The replica then holds them as
	 * the client does (adds under their local object ids); each refused edit adds an edit error.
	 */
	private static void applyEdits(Replica replica, int id, JsonNode edits, Map<Long, JsonNode> held, ArrayNode errors)
			throws IOException, ServiceError {
		String oidField = replica.oidFields.get(id);
		StringBuilder deletes = new StringBuilder();
		for (JsonNode oid : edits.path("deletes"))
			deletes.append(deletes.length() > 0 ? "," : "").append(oid.asLong());
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("adds", withSpatialReference(replica, edits.path("adds")).toString());
		form.put("updates", withSpatialReference(replica, edits.path("updates")).toString());
		form.put("deletes", deletes.toString());
		JsonNode answer = rest(replica.service + "/" + id + "/applyEdits", form);
		String[] operations = { "adds", "updates", "deletes" };
		String[] results = { "addResults", "updateResults", "deleteResults" };
		for (int o = 0; o < operations.length; o++) {
			int i = 0;
			for (JsonNode edit : edits.path(operations[o])) {
				JsonNode result = answer.path(results[o]).path(i++);
				long oid = edit.isNumber() ? edit.asLong() : edit.path("attributes").path(oidField).asLong();
				if (edit.isNumber())
					held.remove(oid);
				else
					held.put(oid, edit);
				if (!result.path("success").asBoolean()) {
					ObjectNode error = errors.addObject();
					error.put("layerId", id);
					error.put("tableName", replica.layerNames.get(id));
					error.put("objectId", oid);
					error.put("editOperation", new String[] { "ADD", "UPDATE", "DELETE" }[o]);
					error.put("isAttachment", false);
					error.put("error", result.path("error"));
				}
			}
		}
	}

	/** The features with the replica's spatial reference in their geometry. */
	private static ArrayNode withSpatialReference(Replica replica, JsonNode features) {
		ArrayNode copy = StandInServer.JSON.createArrayNode();
		for (JsonNode feature : features) {
			ObjectNode edit = copy.addObject();
			edit.put("attributes", feature.path("attributes"));
			if (feature.path("geometry").isObject()) {
				ObjectNode geometry = edit.putObject("geometry");
				geometry.putAll((ObjectNode) feature.path("geometry"));
				if (replica.request.get("outSR") != null && !geometry.has("spatialReference"))
					geometry.putObject("spatialReference").put("wkid", Integer.parseInt(replica.request.get("outSR")));
			}
		}
		return copy;
	}

	/** Adds the changes that turn the held features into the served ones, {id, adds, updates, deletes}, if any. */
	private static void changes(int id, Map<Long, JsonNode> held, Map<Long, JsonNode> served, ArrayNode changes)
			throws IOException {
		ObjectNode edits = StandInServer.JSON.createObjectNode();
		edits.put("id", id);
		ArrayNode adds = edits.putArray("adds"), updates = edits.putArray("updates"), deletes = edits.putArray("deletes");
		for (Map.Entry<Long, JsonNode> feature : served.entrySet())
			if (!held.containsKey(feature.getKey()))
				adds.add(feature.getValue());
			else if (!same(held.get(feature.getKey()), feature.getValue()))
				updates.add(feature.getValue());
		for (Long oid : held.keySet())
			if (!served.containsKey(oid))
				deletes.add(oid);
		if (adds.size() + updates.size() + deletes.size() > 0)
			changes.add(edits);
	}

	/** Whether the feature has the served one's attribute values (numbers by value) and geometry. */
	private static boolean same(JsonNode feature, JsonNode served) throws IOException {
		Iterator<Map.Entry<String, JsonNode>> values = served.path("attributes").getFields();
		while (values.hasNext()) {
			Map.Entry<String, JsonNode> value = values.next();
			JsonNode other = feature.path("attributes").path(value.getKey());
			boolean none = value.getValue().isNull() || value.getValue().isMissingNode();
			if (none != (other.isNull() || other.isMissingNode()) || !none && (value.getValue().isNumber()
					? !other.isNumber() || value.getValue().asDouble() != other.asDouble()
					: !value.getValue().asText().equals(other.asText())))
				return false;
		}
		return shape(feature).equals(shape(served));
	}

	private static String shape(JsonNode feature) throws IOException {
		JsonNode geometry = feature.path("geometry");
		return geometry.isObject() ? GeometryEngine.geometryToJson(null, GeometryEngine.jsonToGeometry(geometry.traverse())
				.getGeometry()) : "";
	}

	/** unRegisterReplica: {"success": true}, or not with the error for an unknown replica. */
	private static void unRegisterReplica(StandInServer.Call call, String service) throws IOException {
		Replica replica = replicas.get(String.valueOf(call.param("replicaID")));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", replica != null && replica.service.equals(service));
		if (replica != null && replica.service.equals(service)) {
			replicas.remove(replica.id);
		} else {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("code", 400);
			error.put("message", "Unable to unregister replica: replica " + call.param("replicaID") + " is not registered");
			answer.put("error", error);
		}
		call.json(answer);
	}

	/** A form POST to the service's own routes; its JSON answer, or the error it answered with. */
	private static JsonNode rest(String path, Map<String, String> form) throws IOException, ServiceError {
		StringBuilder body = new StringBuilder("f=json");
		for (Map.Entry<String, String> param : form.entrySet())
			if (param.getValue() != null)
				body.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) new URL(StandInServer.http() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		JsonNode answer = StandInServer.JSON.readTree(bytes(connection));
		if (answer.has("error"))
			throw new ServiceError(answer.get("error"));
		return answer;
	}

	private static byte[] bytes(HttpURLConnection connection) throws IOException {
		return StandInServer.read(connection.getInputStream());
	}

	/**
	 * The geodatabase file of the replica in the local store's format (stubs/com/esri/core/
	 * geodatabase/GdbStore): gdb_meta with the sync state ("sync"), gdb_tables with each layer's
	 * JSON, URL and spatial reference, and for each layer t<id>, its rows (the object id field the
	 * key, a column per field, the shape bytes and their envelope, no edit), a<id>, its attachments,
	 * and the empty t<id>_orig and a<id>_orig. Written with SQLite over JDBC, since the server does
	 * not run on the Android host that the store needs.
	 */
	private static byte[] geodatabase(Replica replica, Map<Integer, JsonNode> layers, String serviceUrl)
			throws IOException, ServiceError {
		File file = File.createTempFile("replica", ".geodatabase");
		try {
			try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
				db.createStatement().execute("CREATE TABLE gdb_meta (key TEXT PRIMARY KEY, value TEXT)");
				db.createStatement().execute("CREATE TABLE gdb_tables (idx INTEGER PRIMARY KEY, schema TEXT, url TEXT, srid INTEGER)");
				PreparedStatement meta = db.prepareStatement("INSERT INTO gdb_meta (key, value) VALUES ('sync', ?)");
				meta.setString(1, syncState(replica));
				meta.executeUpdate();
				for (Map.Entry<Integer, JsonNode> layer : layers.entrySet())
					table(db, replica, layer.getKey(), layer.getValue(), serviceUrl);
			}
			return Files.readAllBytes(file.toPath());
		} catch (SQLException e) {
			throw new ServiceError(500, "Unable to create replica: " + e.getMessage());
		} finally {
			file.delete();
		}
	}

	/** The sync state as the store keeps it (SyncGeodatabaseParameters.toJson). */
	private static String syncState(Replica replica) {
		ObjectNode state = StandInServer.JSON.createObjectNode();
		state.put("replicaID", replica.id);
		state.put("syncModel", "perLayer".equals(replica.request.get("syncModel")) ? "perLayer" : "perReplica");
		state.put("syncDirection", "bidirectional");
		state.put("replicaServerGen", replica.gen);
		ArrayNode layers = state.putArray("syncLayers");
		for (Integer id : replica.features.keySet()) {
			ObjectNode layer = layers.addObject();
			layer.put("id", id);
			layer.put("serverGen", replica.gen);
			layer.put("syncDirection", "bidirectional");
		}
		return state.toString();
	}

	/** Writes a layer's table, its rows and (with returnAttachments) their attachments. */
	private static void table(Connection db, Replica replica, int id, JsonNode layer, String serviceUrl)
			throws SQLException, IOException, ServiceError {
		String oid = layer.path("objectIdField").asText().isEmpty() ? "OBJECTID" : layer.path("objectIdField").asText();
		for (JsonNode field : layer.path("fields"))
			if ("esriFieldTypeOID".equals(field.path("type").getTextValue()))
				oid = field.path("name").getTextValue();
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put(oid, "INTEGER PRIMARY KEY");
		for (JsonNode field : layer.path("fields")) {
			String name = field.path("name").getTextValue(), type = field.path("type").getTextValue();
			boolean known = false;
			for (String column : columns.keySet())
				known |= column.equalsIgnoreCase(name);
			if (name != null && !known && !"esriFieldTypeGeometry".equals(type))
				columns.put(name, type == null ? "TEXT" : type.matches(".*(Integer|Date|OID)") ? "INTEGER"
						: type.matches(".*(Double|Single)") ? "REAL" : type.endsWith("Blob") ? "BLOB" : "TEXT");
		}
		StringBuilder definition = new StringBuilder(), names = new StringBuilder();
		for (Map.Entry<String, String> column : columns.entrySet()) {
			definition.append(quote(column.getKey())).append(' ').append(column.getValue()).append(", ");
			names.append(quote(column.getKey())).append(", ");
		}
		db.createStatement().execute("CREATE TABLE t" + id + " (" + definition + "gdb_shape BLOB, gdb_xmin REAL, "
				+ "gdb_ymin REAL, gdb_xmax REAL, gdb_ymax REAL, gdb_edit INTEGER NOT NULL DEFAULT 0)");
		db.createStatement().execute("CREATE TABLE a" + id + " (ATTACHMENTID INTEGER PRIMARY KEY, REL_OBJECTID INTEGER, "
				+ "REL_GLOBALID TEXT, CONTENT_TYPE TEXT, ATT_NAME TEXT, DATA BLOB, DATA_SIZE INTEGER, "
				+ "gdb_edit INTEGER NOT NULL DEFAULT 0)");
		for (String name : new String[] { "t" + id, "a" + id })
			db.createStatement().execute("CREATE TABLE " + name + "_orig AS SELECT * FROM " + name + " WHERE 0");
		JsonNode extent = layer.path("extent").path("spatialReference");
		PreparedStatement table = db.prepareStatement("INSERT INTO gdb_tables (idx, schema, url, srid) VALUES (?, ?, ?, ?)");
		table.setInt(1, id);
		table.setString(2, layer.toString());
		table.setString(3, serviceUrl);
		table.setInt(4, replica.request.get("outSR") != null ? Integer.parseInt(replica.request.get("outSR"))
				: extent.path("wkid").asInt(extent.path("latestWkid").asInt()));
		table.executeUpdate();
		PreparedStatement row = db.prepareStatement("INSERT INTO t" + id + " (" + names
				+ "gdb_shape, gdb_xmin, gdb_ymin, gdb_xmax, gdb_ymax) VALUES (?" + String.join("", Collections.nCopies(columns.size() + 4, ", ?")) + ")");
		for (JsonNode feature : replica.features.get(id).values()) {
			int i = 1;
			for (String column : columns.keySet())
				row.setObject(i++, value(feature.path("attributes").path(column)));
			Geometry shape = feature.path("geometry").isObject()
					? GeometryEngine.jsonToGeometry(feature.path("geometry").traverse()).getGeometry() : null;
			Envelope envelope = new Envelope();
			if (shape != null && !shape.isEmpty())
				shape.queryEnvelope(envelope);
			row.setObject(i++, shape == null || shape.isEmpty() ? null : GeometryEngine.geometryToEsriShape(shape));
			for (double bound : new double[] { envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax() })
				row.setObject(i++, envelope.isEmpty() ? null : bound);
			row.executeUpdate();
		}
		if (isTrue(replica.request.get("returnAttachments")) && layer.path("hasAttachments").asBoolean())
			attachments(db, replica, id, layer.path("globalIdField").asText());
	}

	/** The attachments of the replica's features of the layer, with their data. */
	private static void attachments(Connection db, Replica replica, int id, String globalIdField)
			throws SQLException, IOException, ServiceError {
		PreparedStatement row = db.prepareStatement("INSERT INTO a" + id + " (ATTACHMENTID, REL_OBJECTID, REL_GLOBALID, "
				+ "CONTENT_TYPE, ATT_NAME, DATA, DATA_SIZE) VALUES (?, ?, ?, ?, ?, ?, ?)");
		for (Map.Entry<Long, JsonNode> feature : replica.features.get(id).entrySet()) {
			String path = replica.service + "/" + id + "/" + feature.getKey() + "/attachments";
			for (JsonNode info : rest(path, Collections.<String, String>emptyMap()).path("attachmentInfos")) {
				byte[] data = bytes((HttpURLConnection) new URL(StandInServer.http() + path + "/" + info.path("id").asLong()).openConnection());
				row.setLong(1, info.path("id").asLong());
				row.setLong(2, feature.getKey());
				row.setObject(3, value(feature.getValue().path("attributes").path(globalIdField)));
				row.setString(4, info.path("contentType").asText());
				row.setString(5, info.path("name").asText());
				row.setBytes(6, data);
				row.setLong(7, data.length);
				row.executeUpdate();
			}
		}
	}

	/** A JSON value as the store keeps it: whole numbers as long, booleans as 1 or 0, other values as text. */
	private static Object value(JsonNode value) {
		return value.isNull() || value.isMissingNode() ? null : value.isIntegralNumber() ? (Object) value.getLongValue()
				: value.isNumber() ? (Object) value.getDoubleValue() : value.isBoolean() ? (Object) (value.getBooleanValue() ? 1L : 0L)
						: value.isValueNode() ? value.asText() : value.toString();
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
