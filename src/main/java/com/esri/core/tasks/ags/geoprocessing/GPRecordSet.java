/*
 * Holds a list of graphics and converts them to and from a {features:[...]} JSON object, where
 * each feature holds a graphic's attributes and, when it has one, its geometry. The list is built
 * through addGraphic or filled by fromValue from a service answer.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.map.Graphic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/** Records, each a graphic's attributes (and geometry, if it has one): {features:[{attributes, geometry}]}. */
public class GPRecordSet extends GPParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * Created once and never replaced, so the list from getGraphics stays live and sees every
	 * later change.
	 */
	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public GPRecordSet(String paramName) {
		super(paramName);
	}

	public List<Graphic> getGraphics() {
		// Gives the live list, not a copy, so changes made to it change what is sent.
		return graphics;
	}

	public void addGraphic(Graphic graphic) {
		graphics.add(graphic);
	}

	@Override
	JsonNode toValue() throws IOException {
		// Never returns null here: an empty list is sent as {"features":[]}.
		ObjectNode value = JSON.createObjectNode();
		ArrayNode features = value.putArray("features");
		for (Graphic graphic : graphics) {
			ObjectNode feature = features.addObject();
			// A graphic without geometry gets no geometry member; a present geometry goes through
			// GeometryEngine's JSON text and back into a tree, so it nests as an object.
			if (graphic.getGeometry() != null)
				feature.put("geometry", JSON.readTree(GeometryEngine.geometryToJson(null, graphic.getGeometry())));
			feature.put("attributes", JSON.valueToTree(graphic.getAttributes()));
		}
		return value;
	}

	@Override
	@SuppressWarnings("unchecked")
	void fromValue(JsonNode value) throws IOException {
		// Cleared first, so reading into a reused instance replaces its graphics instead of adding
		// to them.
		graphics.clear();
		// A missing features member reads as empty, since path then gives a node with no elements.
		for (JsonNode feature : value.path("features")) {
			JsonNode geometry = feature.get("geometry");
			// A missing or JSON null geometry gives a graphic with no geometry; the attributes are
			// converted to a Map.
			graphics.add(new Graphic(geometry == null || geometry.isNull() ? null
					: GeometryEngine.jsonToGeometry(geometry.traverse()).getGeometry(), null,
					JSON.treeToValue(feature.path("attributes"), Map.class)));
		}
	}
}
