/*
 * Base of the field domains, holding the domain name. fromJson picks the subclass from the JSON
 * "type" value.
 */
package com.esri.core.map;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The values a field may take, by its REST JSON "type": codedValue or inherited (from the field,
 * in a feature type). Range domains are not kept.
 */
public abstract class Domain implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	protected Domain(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The domain of the JSON object; null for none or a type not kept. */
	static Domain fromJson(JsonNode json) {
		String type = json.path("type").getTextValue();
		if ("inherited".equals(type))
			return new InheritedDomain(json.path("name").getTextValue());
		if (!"codedValue".equals(type))
			return null;
		Map<String, String> codedValues = new LinkedHashMap<String, String>();
		// A missing codedValues array yields an empty map, since iterating a missing node gives
		// nothing. [{"code":1,"name":"Open"}] gives {"1":"Open"}, and a repeated code keeps the
		// later name.
		for (JsonNode codedValue : json.path("codedValues"))
			codedValues.put(codedValue.path("code").asText(), codedValue.path("name").asText());
		return new CodedValueDomain(json.path("name").getTextValue(), codedValues);
	}
}
