/*
 * Walks the object IDs of a query result and loads one feature per step. The constructor sends the
 * candidate IDs through the owning table's native check and keeps only the array it returns.
 * nextFeature asks the query table to load the row at the current position, using the stored
 * spatial reference and fields, and then advances a shared counter. hasNext compares that counter
 * with the checked ID count.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple-minded feature iterator
 */
class GeodatabaseFeatureIterator implements Iterator {

    /**
     * Checked IDs from the native call; their length, not the input length, bounds iteration.
     */
    private final long[] ids;

    private final AtomicInteger position;

    private final GeodatabaseFeatureTable geodatabaseTable;

    private final SpatialReference spatialReference;
    
    private final List fields;

    final GeodatabaseFeatureTable table;
    
    /**
     * The id check runs here, so every call to iterator() makes a native call. queryTable and oids
     * must be non-null.
     */
    public GeodatabaseFeatureIterator(GeodatabaseFeatureTable table,
    		final GeodatabaseFeatureTable queryTable, long[] oids, SpatialReference sr,
            List outFields) {
        
        this.table = table;
        
        position = new AtomicInteger(0);

        if (queryTable == null)
            throw new RuntimeException("table cannot be null");

        if (oids == null)
            throw new RuntimeException("oids cannot be null");

        // Perform check object ID check.
        ids = table.nativeCheckIDs(table.getHandle(), queryTable.tableIndex, oids);

        geodatabaseTable = queryTable;
        spatialReference = sr;
        fields = outFields;
    }

    public int getIdCount() {
        return ids.length;
    }
    
    /**
     * The position advances only after loadFeature returns, so a failed load does not skip an ID;
     * reading past the end turns the array error into NoSuchElementException.
     */
    public Feature nextFeature() {
        Feature feature = null;
        
        try {
            feature = geodatabaseTable.loadFeature(ids[position.get()], spatialReference, fields);
            position.incrementAndGet();
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            // Past the last id.
            throw new NoSuchElementException();
        }
        
        return feature;
    }

    @Override
    public boolean hasNext() {
        return position.get() < getIdCount();
    }

    @Override
    public Object next() {
        return nextFeature();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
