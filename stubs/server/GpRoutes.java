/*
 * Stand-in for geoprocessing services, which can't be had here: /gis/rest/services/<Name>/GPServer
 * for each service in data/gp/<Name>/ (GPServer.json describes the service, <Tool>.json each
 * tool). Its one tool, SumField, adds up a numeric field (the GPString "Field") over a record set
 * ("Records") and answers the sum ("Total"), the number of records ("Count") and the records with
 * their SHARE of the total in percent ("Shares"), their geometry in env:outSR when the records have
 * a spatial reference. A tool runs synchronously (execute) or as a job (submitJob): the job is
 * esriJobSubmitted, esriJobExecuting at the first status request (jobs/<id>) and esriJobSucceeded
 * at the next, or esriJobFailed with the error messages when the inputs are bad; the outputs of a
 * succeeded job are at jobs/<id>/results/<name>.
 */
package server;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class GpRoutes {

	private static final String SERVICES = "/gis/rest/services/";
	/** The services under data/gp, each served as the geoprocessing service of its name. */
	private static final String[] NAMES = { "LandTools" };

	/** A tool's run: its outputs ({paramName, dataType, value} by name) and messages. */
	private static final class Run {
		final Map<String, ObjectNode> outputs = new LinkedHashMap<String, ObjectNode>();
		final ArrayNode messages = StandInServer.JSON.createArrayNode();
		final List<String> errors = new ArrayList<String>();

		void message(String type, String description) {
			ObjectNode message = messages.addObject();
			message.put("type", type);
			message.put("description", description);
		}

		void error(String description) {
			errors.add(description);
			message("esriJobMessageTypeError", description);
		}

		void output(String name, String dataType, JsonNode value) {
			ObjectNode output = StandInServer.JSON.createObjectNode();
			output.put("paramName", name);
			output.put("dataType", dataType);
			output.put("value", value);
			outputs.put(name, output);
		}
	}

	/** A submitted job: the run and how many times its status was asked for. */
	private static final class Job {
		final String id = "j" + UUID.randomUUID().toString().replace("-", "");
		final String tool;
		final Run run;
		int polls;

		Job(String tool, Run run) {
			this.tool = tool;
			this.run = run;
		}

		/**
		 * Only these four statuses are ever reported; a real service also has others, such as
		 * waiting or cancelled, and a cancel request here falls through to the invalid-result
		 * error.
		 */
		String status() {
			return polls == 0 ? "esriJobSubmitted" : polls == 1 ? "esriJobExecuting"
					: run.errors.isEmpty() ? "esriJobSucceeded" : "esriJobFailed";
		}
	}

	private static final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

	private GpRoutes() {
	}

	static void register(StandInServer server) {
		for (String name : NAMES)
			server.route(SERVICES + name + "/GPServer", call -> answer(name, call));
	}

	private static void answer(String name, StandInServer.Call call) throws IOException {
		String[] parts = call.path.substring((SERVICES + name + "/GPServer").length()).replaceAll("^/|/$", "").split("/");
		if (parts[0].isEmpty()) {
			call.json(StandInServer.data("gp/" + name + "/GPServer.json"));
			return;
		}
		String file = "gp/" + name + "/" + parts[0] + ".json";
		JsonNode tool = parts[0].contains("..") || GpRoutes.class.getResource("data/" + file) == null ? null
				: StandInServer.data(file);
		Job job = parts.length > 2 && parts[1].equals("jobs") ? jobs.get(parts[2]) : null;
		if (tool == null) {
			call.error(404, "Task not found: " + parts[0]);
		} else if (parts.length == 1) {
			call.json(tool);
		} else if (parts.length == 2 && parts[1].equals("execute")) {
			Run run = run(parts[0], call);
			if (!run.errors.isEmpty()) {
				Map<String, Object> error = new LinkedHashMap<String, Object>();
				error.put("code", 500);
				error.put("message", "Error executing tool.");
				error.put("details", run.errors);
				call.json(Collections.singletonMap("error", error));
				return;
			}
			Map<String, Object> answer = new LinkedHashMap<String, Object>();
			answer.put("results", run.outputs.values());
			answer.put("messages", run.messages);
			call.json(answer);
		} else if (parts.length == 2 && parts[1].equals("submitJob")) {
			// The tool runs to its end right here, so the outputs and messages exist before the
			// job is even answered as submitted, and polls only move the reported status on; a
			// real job runs on the server between polls.
			job = new Job(parts[0], run(parts[0], call));
			jobs.put(job.id, job);
			call.json(status(job));
		} else if (job == null || !job.tool.equals(parts[0])) {
			call.error(400, "Invalid URL: " + call.path);
		} else if (parts.length == 3) {
			synchronized (job) {
				job.polls++;
				call.json(status(job));
			}
		} else if (parts.length == 5 && parts[3].equals("results") && job.status().equals("esriJobSucceeded")
				&& job.run.outputs.containsKey(parts[4])) {
			call.json(job.run.outputs.get(parts[4]));
		} else {
			call.error(400, "Invalid result: " + call.path);
		}
	}

	/** {jobId, jobStatus, results (once succeeded), messages (those of the run so far)}. */
	private static Map<String, Object> status(Job job) {
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("jobId", job.id);
		status.put("jobStatus", job.status());
		Map<String, Object> results = new LinkedHashMap<String, Object>();
		if (job.status().equals("esriJobSucceeded"))
			for (String name : job.run.outputs.keySet())
				results.put(name, Collections.singletonMap("paramUrl", "results/" + name));
		status.put("results", results);
		status.put("messages", job.polls == 0 ? new ArrayList<Object>()
				: job.polls == 1 ? Collections.singletonList(job.run.messages.get(0)) : job.run.messages);
		return status;
	}

	private static Run run(String tool, StandInServer.Call call) throws IOException {
		Run run = new Run();
		run.message("esriJobMessageTypeInformative", "Executing (" + tool + ")");
		if (tool.equals("SumField"))
			sumField(run, call);
		else
			run.error("ERROR 000816: The tool is not valid.");
		run.message(run.errors.isEmpty() ? "esriJobMessageTypeInformative" : "esriJobMessageTypeError",
				(run.errors.isEmpty() ? "Succeeded at " : "Failed to execute (" + tool + ") at ") + new Date());
		return run;
	}

	private static void sumField(Run run, StandInServer.Call call) throws IOException {
		String field = call.param("Field");
		JsonNode records = null;
		try {
			records = call.param("Records") == null ? null : StandInServer.JSON.readTree(call.param("Records"));
		} catch (IOException e) {
			run.error("ERROR 000735: Records: " + e.getMessage());
			return;
		}
		if (records == null || !records.path("features").isArray()) {
			run.error("ERROR 000735: Records: Value is required");
			return;
		}
		if (field == null || field.trim().isEmpty()) {
			run.error("ERROR 000735: Field: Value is required");
			return;
		}
		double total = 0;
		for (JsonNode feature : records.path("features")) {
			JsonNode value = feature.path("attributes").get(field);
			if (value == null) {
				run.error("ERROR 000728: Field " + field + " does not exist within table");
				return;
			}
			if (!value.isNull() && !value.isNumber()) {
				run.error("ERROR 000308: Field " + field + " is not numeric: " + value);
				return;
			}
			total += value.asDouble();
		}
		SpatialReference from = records.has("spatialReference")
				? SpatialReference.fromJson(records.get("spatialReference").traverse()) : null;
		SpatialReference to = from == null || call.param("env:outSR") == null ? from
				: SpatialReference.create(Integer.parseInt(call.param("env:outSR")));
		ObjectNode shares = StandInServer.JSON.createObjectNode();
		if (to != null)
			shares.putObject("spatialReference").put("wkid", to.getID());
		ArrayNode features = shares.putArray("features");
		for (JsonNode feature : records.path("features")) {
			ObjectNode share = features.addObject();
			if (feature.has("geometry") && !feature.get("geometry").isNull())
				share.put("geometry", from == null ? feature.get("geometry")
						: StandInServer.JSON.readTree(GeometryEngine.geometryToJson(null, GeometryEngine.project(
								GeometryEngine.jsonToGeometry(feature.get("geometry").traverse()).getGeometry(), from, to))));
			ObjectNode attributes = share.putObject("attributes");
			attributes.putAll((ObjectNode) feature.path("attributes"));
			attributes.put("SHARE", total == 0 ? 0 : feature.path("attributes").get(field).asDouble() * 100 / total);
		}
		run.output("Total", "GPDouble", StandInServer.JSON.getNodeFactory().numberNode(total));
		run.output("Count", "GPLong", StandInServer.JSON.getNodeFactory().numberNode(records.path("features").size()));
		run.output("Shares", "GPRecordSet", shares);
	}
}
