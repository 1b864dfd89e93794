package com.esri.core.tasks.ags.find;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One found feature, filled by fromJson. A field missing from the JSON keeps its default: 0 for
 * the layer id, null for the others.
 */
public class FindResult {

	/**
	 * <p>
	 * Converts a found feature to a <code>FindResult</code>.
	 * </p>
	 * @param jp Object of <code>JsonParser</code> to parse from.
	 * @return Object of <code>FindResult</code>.
	 * @throws JsonParseException
	 */
	public static FindResult fromJson(JsonParser jp) throws IOException {
		
		// Returns null rather than throwing when the parser is not at the start of an object.
		if (!JsonUtil.isObjectStart(jp)) {
			return null;
		}

		FindResult result = new FindResult();

		// Loops until this object's END_OBJECT. Each pass reads a field name and then advances to
		// its value.
		for (JsonToken t = jp.nextToken(); t != JsonToken.END_OBJECT; t = jp
				.nextToken()) {
			String name = jp.getCurrentName();
			// Moves from the name to the value, so the branches below read the value token.
			jp.nextToken();

			if ("layerId".equals(name)) {
				// Throws if the layerId value is not numeric.
				result._layerId = jp.getIntValue();
			} else if ("layerName".equals(name)) {
				result._layerName = jp.getText();
			} else if ("displayFieldName".equals(name)) {
				result._displayFieldName = jp.getText();
			} else if ("foundFieldName".equals(name)) {
				result._foundFieldName = jp.getText();
			} else if ("value".equals(name)) {
				result._value = jp.getText();
			} else if ("attributes".equals(name)) {
				// A new map is created for each "attributes" field, so a repeated key replaces the
				// earlier map.
				result._attributes = new HashMap();

				JsonUtil.parseAttributes(jp, result._attributes);

			} else if ("geometryType".equals(name)) {
				result._geometryType = JsonUtil.toGeometryType(jp.getText());
			} else if ("geometry".equals(name)) {
				result._geometry = JsonUtil.parseGeometry(jp);
			} else {
				// Unknown fields are skipped together with any nested object or array. This keeps
				// the loop on this object's own fields.
				jp.skipChildren();
			}
		}

		return result;
	}

	private int _layerId;
	private String _layerName;
	private String _displayFieldName;
	private String _foundFieldName;
	private String _value;
	private Map _attributes;
	private Geometry.Type _geometryType;
	private Geometry _geometry;

	/**
	 * <p>
	 * Returns attributes for the found feature.
	 * </p>
	 *
	 * @return Map of attributes.
	 */
	public Map getAttributes() {
		return _attributes;
	}

	/**
	 * <p>
	 * Returns name of the display field for the layer containing the feature.
	 * </p>
	 *
	 * @return A field name.
	 */
	public String getDisplayFieldName() {
		return _displayFieldName;
	}

	/**
	 * <p>
	 * Returns name of the field containing the found value.
	 * </p>
	 *
	 * @return A field name.
	 */
	public String getFoundFieldName() {
		return _foundFieldName;
	}

	/**
	 * <p>
	 * Returns geometry of the found feature.
	 * </p>
	 */
	public Geometry getGeometry() {
		return _geometry;
	}

	/**
	 * <p>
	 * Returns geometry type of the found feature.
	 * </p>
	 */
	public Geometry.Type getGeometryType() {
		return _geometryType;
	}

	/**
	 * <p>
	 * Returns ID of the layer containing the found feature.
	 * </p>
	 *
	 * @return Layer ID.
	 */
	public int getLayerId() {
		return _layerId;
	}

	/**
	 * <p>
	 * Returns name of the layer containing the found feature.
	 * </p>
	 *
	 * @return A layer name.
	 */
	public String getLayerName() {
		return _layerName;
	}

	/**
	 * <p>
	 * Returns value of the found field in the found feature.
	 * </p>
	 *
	 * @return A value.
	 */
	public String getValue() {
		return _value;
	}

	@Override
	public String toString() {
		return "FindResult [_layerId=" + _layerId + ", _layerName="
				+ _layerName + ", _displayFieldName=" + _displayFieldName
				+ ", _foundFieldName=" + _foundFieldName + ", _value=" + _value
				+ ", _attributes=" + _attributes + ", _geometryType="
				+ _geometryType + ", _geometry=" + _geometry + "]";
	}

}
