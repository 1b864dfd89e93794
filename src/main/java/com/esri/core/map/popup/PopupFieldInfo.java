/*
 * Holds one field's popup settings in plain fields that all start null. getLabel falls back to the
 * field name, so a label is only needed when it should differ.
 */
package com.esri.core.map.popup;

/**
 * How one field shows in a popup: the field's name, its label, and an optional number format.
 */
public class PopupFieldInfo {

	private String fieldName;
	private String label;
	private PopupFieldFormat format;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** The label shown for the field: the field name when none is set. */
	public String getLabel() {
		return label != null ? label : fieldName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** Null when the value is formatted by its field's type. */
	public PopupFieldFormat getFormat() {
		return format;
	}

	public void setFormat(PopupFieldFormat format) {
		this.format = format;
	}
}
