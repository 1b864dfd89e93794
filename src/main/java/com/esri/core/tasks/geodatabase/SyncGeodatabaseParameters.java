/*
 * Keeps a geodatabase's sync state, stores it as JSON and builds the synchronizeReplica request
 * from it. toJson and fromJson round-trip the replica id, model, direction and generations,
 * sharing writeLayers for the per-layer array. state renders the same values as request
 * parameters, chosen by sync model, and generateRequestParams adds the upload id and fixed job
 * options. equals and hashCode use state alone, so the upload id never affects them.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The sync state a geodatabase keeps (its replica id, sync model, server generations and sync
 * directions) and the synchronizeReplica request made of it. A geodatabase gives its own with
 * Geodatabase.getSyncParameters().
 */
public class SyncGeodatabaseParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private String geodatabaseId;
	private SyncModel syncModel;
	private SyncDirection syncDirection;
	private long serverGen;
	private final List<LayerSyncInfo> syncLayers = new ArrayList<LayerSyncInfo>();
	private String uploadId;

	/**
	 * Only fromJson creates instances.
	 */
	private SyncGeodatabaseParameters() {
	}

	/** The parameters that toJson wrote. */
	public static SyncGeodatabaseParameters fromJson(String json) throws IOException {
		JsonNode node = JsonUtil.readNode(JsonUtil.createParser(json));
		SyncGeodatabaseParameters params = new SyncGeodatabaseParameters();
		// path gives a missing node for an absent member. An absent id or name then reads as null,
		// an absent generation as -1 and an absent layer id as 0.
		params.geodatabaseId = node.path("replicaID").getTextValue();
		params.syncModel = SyncModel.fromString(node.path("syncModel").getTextValue());
		params.syncDirection = SyncDirection.fromString(node.path("syncDirection").getTextValue());
		params.serverGen = node.path("replicaServerGen").asLong(-1);
		// Iterating a missing syncLayers node yields nothing, leaving the list empty.
		for (JsonNode layer : node.path("syncLayers"))
			params.syncLayers.add(new LayerSyncInfo(layer.path("id").asInt(), layer.path("serverGen").asLong(-1),
					SyncDirection.fromString(layer.path("syncDirection").getTextValue())));
		return params;
	}

	/** {replicaID, syncModel, syncDirection, replicaServerGen, syncLayers:[{id, serverGen, syncDirection}]} */
	public String toJson() throws IOException {
		StringWriter out = new StringWriter();
		JsonGenerator json = JsonUtil.createGenerator(out);
		json.writeStartObject();
		json.writeStringField("replicaID", geodatabaseId);
		json.writeStringField("syncModel", syncModel.getValue());
		json.writeStringField("syncDirection", syncDirection.getValue());
		json.writeNumberField("replicaServerGen", serverGen);
		// The layers are always written, whatever the sync model, so fromJson restores them under
		// either model.
		json.writeFieldName("syncLayers");
		writeLayers(json);
		json.writeEndObject();
		json.close();
		return out.toString();
	}

	private void writeLayers(JsonGenerator json) throws IOException {
		json.writeStartArray();
		for (LayerSyncInfo layer : syncLayers) {
			json.writeStartObject();
			json.writeNumberField("id", layer.getLayerId());
			json.writeNumberField("serverGen", layer.getServerGen());
			json.writeStringField("syncDirection", layer.getSyncDirection().getValue());
			json.writeEndObject();
		}
		json.writeEndArray();
	}

	public String getGeodatabaseId() {
		return geodatabaseId;
	}

	public void setGeodatabaseId(String geodatabaseId) {
		this.geodatabaseId = geodatabaseId;
	}

	public SyncModel getSyncModel() {
		return syncModel;
	}

	public SyncDirection getSyncDirection() {
		return syncDirection;
	}

	/** The server generation of the whole geodatabase (SyncModel.GEODATABASE). */
	public long getGeodatabaseServerGen() {
		return serverGen;
	}

	public void setGeodatabaseServerGen(long serverGen) {
		this.serverGen = serverGen;
	}

	/** The layers with their own generations and directions (SyncModel.LAYER); a live list. */
	public List<LayerSyncInfo> getSyncLayers() {
		// Changes to this list change the next request and the hash.
		return syncLayers;
	}

	/** The upload of the local edits that the sync applies; null when none was uploaded. */
	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	/** The sync state as request parameters, with the generations of the sync model. */
	private Map<String, String> state() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("replicaID", geodatabaseId);
		params.put("syncModel", syncModel.getValue());
		// The geodatabase model sends one direction and one generation. Any other model sends the
		// per-layer array instead, for example
		// syncLayers=[{"id":0,"serverGen":12,"syncDirection":"download"}].
		if (syncModel == SyncModel.GEODATABASE) {
			params.put("syncDirection", syncDirection.getValue());
			params.put("replicaServerGen", String.valueOf(serverGen));
		} else {
			StringWriter out = new StringWriter();
			try {
				JsonGenerator json = JsonUtil.createGenerator(out);
				writeLayers(json);
				json.close();
			} catch (IOException e) {
				// state declares no exception, so a failure is rethrown unchecked.
				throw new IllegalStateException(e);
			}
			params.put("syncLayers", out.toString());
		}
		return params;
	}

	@Override
	public Map generateRequestParams() {
		// state returns a new map on each call, so adding the request options here never touches
		// what hashCode and equals see.
		Map<String, String> params = state();
		if (uploadId != null)
			params.put("editsUploadID", uploadId);
		params.put("dataFormat", "sqlite");
		params.put("async", "true");
		params.put("f", "json");
		return params;
	}

	@Override
	public boolean validate() {
		// An empty replica id is rejected, just as a missing one is.
		return geodatabaseId != null && geodatabaseId.length() > 0;
	}

	/** Made of the sync state only, so the same state gives the same hash in any run. */
	@Override
	public int hashCode() {
		return state().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SyncGeodatabaseParameters && state().equals(((SyncGeodatabaseParameters) obj).state());
	}
}
