/*
 * Declares the contract a feature table must meet: metadata such as name, extent, fields, feature
 * count and spatial reference; add, update, delete and fetch of features keyed by a long id; and
 * asynchronous queries. Subclasses supply every operation. The base class itself supplies only
 * toString, built from getTableName.
 */
package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;
import java.util.concurrent.Future;

public abstract class FeatureTable {

	public abstract String getTableName();

	public abstract Envelope getExtent();	

	public abstract Field getField(String fieldName);

	public abstract List getFields();

	public abstract long getNumberOfFeatures();

	public abstract boolean hasGeometry();

	public abstract boolean isEditable();

	public abstract SpatialReference getSpatialReference();

	public abstract String getCopyright();

	public abstract long addFeature(Feature feature);

	public abstract long[] addFeatures(List features);

	/**
	 * Unlike add and delete, the update methods declare the checked TableException, so callers
	 * must handle it.
	 */
	public abstract void updateFeature(long id,Feature feature) throws TableException;

	public abstract void updateFeatures(long[] ids, List features) throws TableException;

	public abstract void deleteFeature(long id);

	public abstract void deleteFeatures(long[] ids)  ;

	public abstract Feature getFeature(long id);

	public abstract FeatureResult getFeatures(long[] ids);
	
	
	
	/**
	 * The queries return a Future and also take a callback, typed long[] for ids and FeatureResult
	 * for features.
	 */
	public abstract Future queryIds(QueryParameters queryParams, CallbackListener<long[]> callback);

	   public abstract Future queryFeatures(QueryParameters queryParams, CallbackListener<FeatureResult> callback);
   
	

    @Override
    public String toString() {
        return "FeatureTable ["
                + "getTableName()=" + getTableName() + "]";
    }
	
}
