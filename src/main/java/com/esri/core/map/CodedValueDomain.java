/*
 * Domain whose values are a fixed set of codes, each code's text mapped to its display name.
 * Domain.fromJson builds this map as a LinkedHashMap, so iteration follows the JSON order.
 */
package com.esri.core.map;

import java.util.Map;

/**
 * A domain of named codes: the code's text to its name, in the order the service lists them.
 */
public class CodedValueDomain extends Domain {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys are the codes as text, so a numeric code 1 is looked up as "1".
	 */
	private final Map<String, String> codedValues;

	public CodedValueDomain(String name, Map<String, String> codedValues) {
		super(name);
		this.codedValues = codedValues;
	}

	public Map<String, String> getCodedValues() {
		return codedValues;
	}
}
