/*
 * Describes the geodatabase to generate and builds the createReplica request for it. request
 * assembles the parameters in a fixed order from the constructor's values and the two optional
 * setters. generateRequestParams returns that map, toJson writes it as one JSON object, and equals
 * and hashCode compare the maps, so two instances asking for the same data are equal. Each call
 * rebuilds the map, so the next request sees any setter call.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * What a generated geodatabase holds: the service's layers to take, the extent their features
 * meet (in its spatial reference, which the geodatabase then also has), per-layer queries,
 * whether attachments come along, and the sync model. Sent to createReplica as an asynchronous
 * job.
 */
public class GenerateGeodatabaseParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	private final int[] layerIds;
	private final Geometry extent;
	private final SpatialReference spatialReference;
	private final boolean returnAttachments;
	private final SyncModel syncModel;
	private LayerQueries layerQueries;
	private boolean registerExistingData;

	/**
	 * @param layerIds the ids of the service's layers to take
	 * @param extent the area whose features are taken; all when null
	 * @param spatialReference the spatial reference of the extent and of the geodatabase; the
	 *            service's when null
	 */
	public GenerateGeodatabaseParameters(int[] layerIds, Geometry extent, SpatialReference spatialReference,
			boolean returnAttachments, SyncModel syncModel) {
		// The array is copied, so later changes to the caller's array do not reach the request.
		this.layerIds = layerIds.clone();
		this.extent = extent;
		this.spatialReference = spatialReference;
		this.returnAttachments = returnAttachments;
		this.syncModel = syncModel == null ? SyncModel.GEODATABASE : syncModel;
	}

	/** Which features of each layer to take (all of them when a layer has no query). */
	public void setLayerQueries(LayerQueries layerQueries) {
		this.layerQueries = layerQueries;
	}

	/**
	 * Registers data the device already holds instead of making a geodatabase file: the job's
	 * result is then the new replica's description.
	 */
	public void setRegisterExistingData(boolean registerExistingData) {
		this.registerExistingData = registerExistingData;
	}

	/** The request: what it asks for and the job that makes a geodatabase file of it. */
	private Map<String, String> request() throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuilder layers = new StringBuilder();
		// Joins the ids with commas: {0, 2, 5} gives "0,2,5". An empty array gives an empty
		// string, which validate rejects.
		for (int id : layerIds)
			layers.append(layers.length() > 0 ? "," : "").append(id);
		params.put("layers", layers.toString());
		if (layerQueries != null)
			params.put("layerQueries", layerQueries.toJson());
		if (extent != null) {
			String type = extent.getType().name();
			// The geometry is written without a spatial reference; inSR below carries it.
			params.put("geometry", GeometryEngine.geometryToJson(null, extent));
			// Capitalizes the first letter of the type's name and lowercases the rest after the
			// esriGeometry prefix, so a type named Polygon gives esriGeometryPolygon.
			params.put("geometryType", "esriGeometry" + type.charAt(0) + type.substring(1).toLowerCase());
		}
		if (spatialReference != null) {
			// The same id goes out as inSR and outSR, so the extent is read in this reference and
			// the geodatabase is made in it too.
			params.put("inSR", String.valueOf(spatialReference.getID()));
			params.put("outSR", String.valueOf(spatialReference.getID()));
		}
		params.put("returnAttachments", String.valueOf(returnAttachments));
		params.put("syncModel", syncModel.getValue());
		// Sent only when true, so false and never set give the same request and compare equal.
		if (registerExistingData)
			params.put("registerExistingData", "true");
		params.put("dataFormat", "sqlite");
		params.put("transportType", "esriTransportTypeUrl");
		params.put("async", "true");
		params.put("f", "json");
		return params;
	}

	@Override
	public Map generateRequestParams() {
		try {
			return request();
		} catch (IOException e) {
			// generateRequestParams declares no exception, so an IOException from request is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean validate() {
		return layerIds.length > 0;
	}

	/** The request parameters as one JSON object. */
	public String toJson() throws IOException {
		StringWriter out = new StringWriter();
		JsonGenerator json = JsonUtil.createGenerator(out);
		json.writeStartObject();
		// Every value, booleans and ids included, is written as a JSON string.
		for (Map.Entry<String, String> param : request().entrySet())
			json.writeStringField(param.getKey(), param.getValue());
		json.writeEndObject();
		json.close();
		return out.toString();
	}

	/** Made of the request only, so the same request gives the same hash in any run. */
	@Override
	public int hashCode() {
		// Setting layer queries or registerExistingData changes the hash, so do it before the
		// object goes into a hashed collection.
		return generateRequestParams().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GenerateGeodatabaseParameters
				&& generateRequestParams().equals(((GenerateGeodatabaseParameters) obj).generateRequestParams());
	}
}
