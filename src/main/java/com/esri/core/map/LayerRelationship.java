/*
 * Reads a relationship description from a JSON tree into plain values that only its getters
 * expose. fromJson fills every field in one pass over the tree, and nothing changes them
 * afterwards, so a relationship stays as its JSON described it.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A relationship of a layer to another layer or table of its service, from an entry of the
 * layer's REST "relationships".
 */
public class LayerRelationship implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int relatedTableId;
	private String cardinality;
	private String role;
	private String keyField;

	/** Reads {"id","name","relatedTableId","cardinality","role","keyField"}; the parser is left at its end. */
	public static LayerRelationship fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		LayerRelationship relationship = new LayerRelationship();
		// A missing id reads as 0 through asInt, the same as a real id of 0.
		relationship.id = json.path("id").asInt();
		// getTextValue gives null for a missing key or a value that is not text, so each string
		// field here may be null.
		relationship.name = json.path("name").getTextValue();
		relationship.relatedTableId = json.path("relatedTableId").asInt();
		relationship.cardinality = json.path("cardinality").getTextValue();
		relationship.role = json.path("role").getTextValue();
		relationship.keyField = json.path("keyField").getTextValue();
		return relationship;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRelatedTableId() {
		return relatedTableId;
	}

	/** e.g. esriRelCardinalityOneToMany */
	public String getCardinality() {
		return cardinality;
	}

	/** esriRelRoleOrigin or esriRelRoleDestination */
	public String getRole() {
		return role;
	}

	/** The field of this layer that the relationship joins on. */
	public String getKeyField() {
		return keyField;
	}
}
