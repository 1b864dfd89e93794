/*
 * Represents one feature row, either newly built by a caller or created with an existing id, and
 * exposes its attributes, its geometry and a symbol that its table computes. Attributes are copied
 * on construction into a private insertion-ordered map and only handed out read-only, so a
 * feature's contents never change after it is built.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of a geodatabase feature table: its object id (-1 for a feature not yet added), its
 * attributes by field name and its geometry.
 */
public class GeodatabaseFeature implements Feature {

    private final long id;
    private final Map<String, Object> attributes;
    private final Geometry geometry;
    private final GeodatabaseFeatureTable table;

    GeodatabaseFeature(long id, Map attributes, Geometry geometry, GeodatabaseFeatureTable table) {
        this.id = id;
        // Copying means later changes to the caller's map do not reach the feature; a null map
        // gives no attributes.
        this.attributes = attributes == null ? new LinkedHashMap<String, Object>()
                : new LinkedHashMap<String, Object>(attributes);
        this.geometry = geometry;
        this.table = table;
    }

    /**
     * A new feature of the table, to be added with addFeature.
     *
     * @throws TableException when an attribute names no field of the table
     */
    public GeodatabaseFeature(Map attributes, Geometry geometry, GeodatabaseFeatureTable table) throws TableException {
        this(-1, attributes, geometry, table);
        // Field names are only checked when the table has a non-empty field list; with no table,
        // or no fields, any names are accepted.
        if (table != null && table.getFields() != null && !table.getFields().isEmpty())
            for (String name : this.attributes.keySet())
                if (table.getField(name) == null)
                    throw new TableException("The table has no field " + name + ".");
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Map<String, Object> getAttributes() {
        // This is a read-only view of the feature's own map, not a copy.
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /** The symbol the table's renderer gives the feature; null without one. */
    @Override
    public Symbol getSymbol() {
        return table == null || table.getLayerServiceInfo() == null ? null : table.getFeatureSymbol(this);
    }
}
