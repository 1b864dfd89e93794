package com.esri.android.map.popup;

import java.util.Map;

/**
 * An interface declaring methods to be implemented to allow users to maintain
 * attributes
 */
public interface AttributeView {
	/**
	 * Returns a Map of <code>String</code> key values and <code>Object</code>
	 * attributes (field : value) if any attributes are changed.
	 *
	 * @return getUpdatedAttributes The Map of <code>String</code> key values and <code>Object</code> attributes (field : value) if any attributes are changed
	 */
	public Map getUpdatedAttributes();

	/**
	 * Checks if any <code>Field</code> is updated in the Attribute View
	 *
	 * @return isAttributesUpdated If any <code>Field</code> is updated in the Attribute View
	 */
	public boolean isAttributesUpdated();
}
