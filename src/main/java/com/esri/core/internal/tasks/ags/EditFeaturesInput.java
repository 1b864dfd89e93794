/*
 * Turns three lists of features into the text parameters of an applyEdits request: adds and
 * updates become JSON arrays, and deletes becomes a comma-separated list of ids. fromFeatureLists
 * does all the encoding once, so an instance keeps only the three strings, and
 * generateRequestParams hands them on as they are. A null or empty list leaves its string null,
 * and validate asks for at least one of the three.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.Feature;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

/**
 * The edits of a layer's features sent by applyEdits: the features to add and to update as JSON
 * arrays of {attributes, geometry}, and the object ids to delete.
 */
public class EditFeaturesInput extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * Each is null when there is nothing of that kind; they are set only by fromFeatureLists.
	 */
	private String adds;
	private String updates;
	private String deletes;

	/** The added, updated and deleted features, any of them null for none. */
	public static EditFeaturesInput fromFeatureLists(List added, List updated, List deleted) {
		EditFeaturesInput input = new EditFeaturesInput();
		input.adds = toJson(added);
		input.updates = toJson(updated);
		if (deleted != null && !deleted.isEmpty()) {
			StringBuilder ids = new StringBuilder();
			for (Object feature : deleted)
				ids.append(ids.length() == 0 ? "" : ",").append(((Feature) feature).getId());
			input.deletes = ids.toString();
		}
		return input;
	}

	/**
	 * Returns null for a null or empty list, so that parameter stays null rather than becoming an
	 * empty array.
	 */
	private static String toJson(List features) {
		if (features == null || features.isEmpty())
			return null;
		StringWriter writer = new StringWriter();
		try {
			JsonGenerator json = JsonUtil.createGenerator(writer);
			json.writeStartArray();
			for (Object o : features) {
				Feature feature = (Feature) o;
				json.writeStartObject();
				json.writeFieldName("attributes");
				json.writeObject(feature.getAttributes());
				// A feature without geometry is written with its attributes only.
				if (feature.getGeometry() != null) {
					json.writeFieldName("geometry");
					// Written as a raw value because geometryToJson already returns JSON text;
					// written any other way, it would be quoted as a string.
					json.writeRawValue(GeometryEngine.geometryToJson(null, feature.getGeometry()));
				}
				json.writeEndObject();
			}
			json.writeEndArray();
			// Closing flushes the generator into the writer before the writer's text is read.
			json.close();
		} catch (IOException e) {
			// Raised unchecked, so callers of fromFeatureLists need not handle IOException.
			throw new IllegalArgumentException(e);
		}
		return writer.toString();
	}

	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("adds", adds);
		params.put("updates", updates);
		params.put("deletes", deletes);
		return params;
	}

	@Override
	public boolean validate() {
		return adds != null || updates != null || deletes != null;
	}
}
