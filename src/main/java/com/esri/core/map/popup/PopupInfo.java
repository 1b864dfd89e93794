/*
 * Holds a popup's title and field infos; the field info map is kept non-null both by its
 * initializer and by setFieldInfos.
 */
package com.esri.core.map.popup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The definition of a popup: its title, in which {FIELD} placeholders stand for the feature's
 * formatted values, and its field infos keyed by field name, in the order they are shown.
 */
public class PopupInfo {

	private String title;
	private Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** Never null; empty when no field infos are set. */
	public Map<String, PopupFieldInfo> getFieldInfos() {
		return fieldInfos;
	}

	/** Null clears the field infos. */
	public void setFieldInfos(Map<String, PopupFieldInfo> fieldInfos) {
		// The given map is kept itself, not copied, so later changes to it show in getFieldInfos.
		this.fieldInfos = fieldInfos == null ? new LinkedHashMap<String, PopupFieldInfo>() : fieldInfos;
	}
}
