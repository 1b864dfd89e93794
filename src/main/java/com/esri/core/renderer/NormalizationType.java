package com.esri.core.renderer;

/**
 * Describes the various methods for normalizing the renderer.
 * 
 * @see ClassBreaksRenderer
 */
public enum NormalizationType {
	/**
	 * No normalization is used. This is the default.
	 */
	None(""),
	/**
	 * Normalize by specified field in renderer
	 */
	ByField("esriNormalizeByField"),
	/**
	 * Normalization is based on the log(value)
	 */
	ByLog("esriNormalizeByLog"),
	/**
	 * Normalize to percent of a total value.
	 */
	ByPercentOfTotal("esriNormalizeByPercentOfTotal");

	String value;

	private NormalizationType(String value) {
		this.value = value;
	}

	/**
	 * Matching is exact and case-sensitive. Null or unrecognised names map to None.
	 */
	public static NormalizationType fromString(String name) {
		if ("esriNormalizeByField".equals(name))
			return ByField;
		if ("esriNormalizeByLog".equals(name))
			return ByLog;
		if ("esriNormalizeByPercentOfTotal".equals(name))
			return ByPercentOfTotal;
		else
			return None;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Returns the wire value, not the constant name. Use name() for the constant.
		return value;
	}
}
