/*
 * Describes one relationship read from a layer's JSON and finds the related table on demand.
 * listFromJson builds one instance per element of the layer's relationships array. getRelatedTable
 * then asks the geodatabase for the table with the stored layer id the first time it is needed,
 * unless setRelatedTable supplied one.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A relationship of a table to another table of its geodatabase, read from the table's layer
 * JSON: its id and name and the related table's layer id.
 */
public class Relationship {

    private final int id;
    private final String name;
    private final int relatedTableIndex;
    private final Geodatabase geodatabase;
    private GeodatabaseFeatureTable relatedTable;

    private Relationship(JsonNode json, Geodatabase geodatabase) {
        // Missing or non-numeric ids read as -1, and a missing name as null.
        id = json.path("id").asInt(-1);
        name = json.path("name").getTextValue();
        relatedTableIndex = json.path("relatedTableId").asInt(-1);
        this.geodatabase = geodatabase;
    }

    /**
     * The relationships of the layer object at the parser (not yet advanced, or on its start); an
     * empty list when it has none.
     */
    static List<Relationship> listFromJson(JsonParser parser, Geodatabase geodatabase) throws IOException {
        List<Relationship> relationships = new ArrayList<Relationship>();
        JsonNode layer = JsonUtil.readNode(parser);
        // A missing relationships member yields a node with no elements, so the loop adds nothing.
        if (layer != null)
            for (JsonNode json : layer.path("relationships"))
                relationships.add(new Relationship(json, geodatabase));
        return relationships;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The layer id of the related table. */
    public int getRelatedTableIndex() {
        return relatedTableIndex;
    }

    /** The related table; unless one was set, the geodatabase's table of the related layer id. */
    public GeodatabaseFeatureTable getRelatedTable() {
        // The lookup result is cached only when it is non-null, so a table that is not found is
        // looked up again on the next call, and setting null brings the lookup back.
        if (relatedTable == null && geodatabase != null)
            relatedTable = geodatabase.getGeodatabaseFeatureTableByLayerId(relatedTableIndex);
        return relatedTable;
    }

    void setRelatedTable(GeodatabaseFeatureTable relatedTable) {
        this.relatedTable = relatedTable;
    }
}
