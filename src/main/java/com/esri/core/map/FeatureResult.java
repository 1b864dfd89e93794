/*
 * Holds the metadata of a query result in plain fields set through its setters, while a subclass
 * supplies the features, their count and the iterator over them. Nothing here fills the fields, so
 * each getter gives null until its setter is called.
 */
package com.esri.core.map;

import java.util.List;

/**
 * The features a query gives, with the display field, the object id field and the fields of the
 * result. Subclasses supply the features.
 */
public abstract class FeatureResult implements Iterable<Object> {

	private String displayFieldName;
	private String objectIdFieldName;
	private List fields;

	protected FeatureResult() {
	}

	/** The number of features in the result. */
	public abstract long featureCount();

	public String getDisplayFieldName() {
		return displayFieldName;
	}

	public void setDisplayFieldName(String displayFieldName) {
		this.displayFieldName = displayFieldName;
	}

	public String getObjectIdFieldName() {
		return objectIdFieldName;
	}

	public void setObjectIdFieldName(String objectIdFieldName) {
		this.objectIdFieldName = objectIdFieldName;
	}

	/** The Field objects of the result. */
	public List getFields() {
		return fields;
	}

	public void setFields(List fields) {
		this.fields = fields;
	}
}
