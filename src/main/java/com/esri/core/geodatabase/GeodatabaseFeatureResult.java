package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureResult;

import java.util.Iterator;
import java.util.List;

/**
 * A class to wrap the list of Object IDs returned from a query and
 * provide an interface to iterate the returned objects.  
 */
class GeodatabaseFeatureResult extends FeatureResult {

    /**
     * Never null after construction; a null id array becomes empty.
     */
    long[] ids = null;

    SpatialReference spatialReference = null;

    GeodatabaseFeatureTable queryTable = null;

    final GeodatabaseFeatureTable table;
    
    /**
     * @param table the owning table
     * @param queryTable  table to use for iteration of rows in result.
     * @param result the object IDs
     * @param spatialReference
     * @param displayField
     * @param objectIdField
     * @param resultFields
     */
    GeodatabaseFeatureResult(GeodatabaseFeatureTable table,
    		GeodatabaseFeatureTable queryTable, long[] result, SpatialReference spatialReference,
            String displayField, String objectIdField, List resultFields) {
        // table owns the result and provides the handle, while queryTable is the table whose rows
        // are loaded. For related queries the two differ.
        super();
        this.table = table;
        
        ids = result == null ? new long[0] : result;

        this.spatialReference = spatialReference;
        this.queryTable = queryTable;

        setDisplayFieldName(displayField);
        setObjectIdFieldName(objectIdField);
        setFields(resultFields);
    }

    @Override
    public long featureCount() {
        // Counts the requested ids, which can differ from the number the iterator yields after
        // nativeCheckIDs.
        return ids.length;
    }

    @Override
    public Iterator iterator() {

    	// Each call builds a new iterator and repeats the native id check; loaded features are not
    	// cached.
    	return new GeodatabaseFeatureIterator(table, queryTable, ids, spatialReference, getFields());
    }
}
