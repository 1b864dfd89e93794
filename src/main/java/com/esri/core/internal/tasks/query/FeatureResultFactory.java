/*
 * Parses featureSet JSON text into a FeatureResult kept in memory. fromJson reads the whole text
 * as a tree, then takes the display field, the object id field and the fields, and then turns each
 * feature into a Graphic. Text that is not an object and I/O errors both surface as
 * IllegalArgumentException.
 */
package com.esri.core.internal.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Feature results read from a REST featureSet.
 */
public final class FeatureResultFactory {

	private FeatureResultFactory() {
	}

	/** A result that holds its features in a list. */
	private static final class ListFeatureResult extends FeatureResult {

		/**
		 * Features in the order of the JSON array; featureCount is the list size.
		 */
		private final List<Object> features = new ArrayList<Object>();

		@Override
		public long featureCount() {
			return features.size();
		}

		@Override
		public Iterator<Object> iterator() {
			return features.iterator();
		}
	}

	/**
	 * Reads {displayFieldName, objectIdFieldName, fields, features:[{attributes, geometry}]}. Each
	 * feature is a Graphic of its attributes and geometry, its id the object id attribute (-1
	 * without one).
	 *
	 * @throws IllegalArgumentException for text that is no featureSet
	 */
	public static FeatureResult fromJson(String json) {
		try {
			JsonNode node = JsonUtil.readNode(JsonUtil.createParser(json));
			// A null tree or a value that is not an object, such as an array, is rejected.
			if (node == null || !node.isObject())
				throw new IllegalArgumentException("Not a featureSet: " + json);
			ListFeatureResult result = new ListFeatureResult();
			// getTextValue gives null when the key is missing.
			result.setDisplayFieldName(node.path("displayFieldName").getTextValue());
			String oidField = node.path("objectIdFieldName").getTextValue();
			List<Field> fields = new ArrayList<Field>();
			for (JsonNode field : node.path("fields")) {
				fields.add(Field.fromJson(field.traverse()));
				// When objectIdFieldName is absent, the first field of type esriFieldTypeOID is
				// used. Later ones are ignored, because oidField is no longer null.
				if (oidField == null && "esriFieldTypeOID".equals(field.path("type").getTextValue()))
					oidField = field.path("name").getTextValue();
			}
			result.setObjectIdFieldName(oidField);
			result.setFields(fields);
			for (JsonNode feature : node.path("features")) {
				// A feature without an attributes object gets null attributes and so id -1.
				Map<String, Object> attributes = feature.path("attributes").isObject()
						? JsonUtil.readAttributes(feature.path("attributes").traverse()) : null;
				Geometry geometry = null;
				if (feature.path("geometry").isObject()) {
					MapGeometry mg = GeometryEngine.jsonToGeometry(feature.path("geometry").traverse());
					// Only the geometry is kept; the spatial reference that came with the
					// MapGeometry is dropped.
					geometry = mg == null ? null : mg.getGeometry();
				}
				// With oidField "OBJECTID" and attributes {"OBJECTID": 12}, the id is 12. A text
				// value "12" is not a Number and gives -1.
				Object id = attributes == null || oidField == null ? null : attributes.get(oidField);
				// Each Graphic is built with a null symbol.
				result.features.add(new Graphic(geometry, null, attributes,
						id instanceof Number ? ((Number) id).longValue() : -1));
			}
			return result;
		} catch (IOException e) {
			// I/O errors from reading the text are rethrown unchecked, matching the
			// not-a-featureSet case.
			throw new IllegalArgumentException(e);
		}
	}
}
