/*
 * Is the base of every geoprocessing value type and the factory that turns REST JSON into the
 * right subclass. Subclasses supply toValue and fromValue. generateValueParams wraps toValue into
 * the one request parameter of an input. createFromJson reads a name and a data type, builds the
 * subclass through create and hands the value to fromValue. requestParams flattens a task's
 * parameter map, in which each input sits as its own value map, into the flat string map a request
 * is sent with.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A parameter of a geoprocessing task: its name and a value of its data type. An input is sent as
 * the request parameter of its name, its value as REST JSON (text as it is); an output is read
 * from {paramName, dataType, value}.
 */
public abstract class GPParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * One mapper shared by all parameter types for building trees and converting values.
	 */
	static final ObjectMapper JSON = new ObjectMapper();

	private String paramName;

	protected GPParameter(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/** The value as REST JSON; null when it is not set. */
	abstract JsonNode toValue() throws IOException;

	/** Takes the value from its REST JSON, which is not null. */
	abstract void fromValue(JsonNode value) throws IOException;

	/** The request parameter of this input: its name and its value (left out when not set). */
	public Map generateValueParams() throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		JsonNode value = toValue();
		// Text goes unquoted, so a GPString "abc" is sent as abc, while other values go as JSON
		// text, such as a GPLong 5 as 5 and a linear unit as {"distance":...}. An unset value
		// keeps its key with a null value.
		params.put(paramName, value == null || value.isNull() ? null : value.isTextual() ? value.getTextValue()
				: value.toString());
		return params;
	}

	/**
	 * The parameter at the parser: {paramName, dataType, value}, or a value alone (a task's default
	 * value), whose kind is told by its members. Null when the parser is not on an object.
	 */
	public static GPParameter createFromJson(JsonParser jp) throws IOException {
		JsonNode json = JsonUtil.readNode(jp);
		// Covers a parser at the end of input or on an array or a scalar.
		if (json == null || !json.isObject())
			return null;
		// With a dataType the value is the value member; without one the whole object is the
		// value, as for a task's default value.
		JsonNode value = json.has("dataType") ? json.get("value") : json;
		// {"paramName":"Out","dataType":"GPLong","value":5} gives a GPLong named Out holding 5. A
		// bare {"distance":5,"units":"esriMeters"} has no dataType, so kindOf picks GPLinearUnit,
		// and the name is null.
		GPParameter parameter = create(json.has("dataType") ? json.get("dataType").getTextValue() : kindOf(json),
				json.path("paramName").getTextValue());
		// A missing or null value leaves the new parameter unset instead of calling fromValue,
		// whose argument must not be null.
		if (value != null && !value.isNull())
			parameter.fromValue(value);
		return parameter;
	}

	/**
	 * Picks the type of a bare value from its members, and the first match wins.
	 */
	private static String kindOf(JsonNode value) {
		// Checked before features, so an object with both geometryType and features becomes a
		// feature record set layer, not a plain record set.
		if (value.has("geometryType"))
			return "GPFeatureRecordSetLayer";
		if (value.has("features"))
			return "GPRecordSet";
		if (value.has("distance"))
			return "GPLinearUnit";
		if (value.has("mapImage"))
			return "GPMapImage";
		if (value.has("format"))
			return "GPRasterData";
		// Anything with none of the tested members falls to GPDataFile.
		return "GPDataFile";
	}

	private static GPParameter create(String dataType, String name) {
		if ("GPString".equals(dataType))
			return new GPString(name);
		if ("GPLong".equals(dataType))
			return new GPLong(name);
		if ("GPDouble".equals(dataType))
			return new GPDouble(name);
		if ("GPBoolean".equals(dataType))
			return new GPBoolean(name);
		if ("GPDate".equals(dataType))
			return new GPDate(name);
		if ("GPLinearUnit".equals(dataType))
			return new GPLinearUnit(name);
		if ("GPDataFile".equals(dataType))
			return new GPDataFile(name);
		if ("GPRasterData".equals(dataType))
			return new GPRasterData(name);
		if ("GPRasterDataLayer".equals(dataType))
			return new GPRasterDataLayer(name);
		if ("GPRecordSet".equals(dataType))
			return new GPRecordSet(name);
		if ("GPFeatureRecordSetLayer".equals(dataType))
			return new GPFeatureRecordSetLayer(name);
		if ("GPMapImage".equals(dataType))
			return new GPMapImage(name);
		// An unknown or null dataType aborts the whole read instead of skipping that output.
		throw new EsriServiceException("Unsupported geoprocessing data type: " + dataType);
	}

	/**
	 * The request parameters of a task's parameters, where each input stands as the map of its
	 * value params: those maps' entries in their place.
	 */
	static Map<String, String> requestParams(Map taskParams) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Keeps the order of taskParams, since a LinkedHashMap keeps insertion order.
		for (Iterator i = taskParams.entrySet().iterator(); i.hasNext();) {
			Map.Entry param = (Map.Entry) i.next();
			// A map value holds an input's value params and is spread in place, so
			// {"f":"json","Distance":{"Distance":"5"}} becomes {"f":"json","Distance":"5"}. Other
			// values are turned into strings, and nulls are kept.
			if (param.getValue() instanceof Map)
				for (Iterator v = ((Map) param.getValue()).entrySet().iterator(); v.hasNext();) {
					Map.Entry value = (Map.Entry) v.next();
					// A key seen before is overwritten but keeps its first position.
					params.put(String.valueOf(value.getKey()), value.getValue() == null ? null : value.getValue().toString());
				}
			else
				params.put(String.valueOf(param.getKey()), param.getValue() == null ? null : param.getValue().toString());
		}
		return params;
	}
}
