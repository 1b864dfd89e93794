/*
 * Builds a feature type from one JSON tree: fromJson reads the tree once, hands each entry of
 * "domains" to Domain.fromJson, and hands each template to FeatureTemplate.fromJson through its
 * own parser, then stores the results. The domains map is created once and filled in place,
 * keeping the JSON's key order.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A type (subtype) of the features of a layer, read from an entry of the layer's REST "types":
 * its id (as text, whether the JSON gives a number or a string), name, domains by field name and
 * templates.
 */
public class FeatureType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();
	private FeatureTemplate[] templates;

	/** Reads {"id","name","domains":{field:domain},"templates":[…]}; the parser is left at its end. */
	public static FeatureType fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		FeatureType type = new FeatureType();
		// asText turns a numeric id such as 3 into "3", so ids compare as text whatever the JSON
		// gave.
		type.id = json.path("id").asText();
		type.name = json.path("name").getTextValue();
		// A missing or non-object "domains" yields no fields, leaving the map empty.
		for (Iterator<Map.Entry<String, JsonNode>> it = json.path("domains").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> domain = it.next();
			type.domains.put(domain.getKey(), Domain.fromJson(domain.getValue()));
		}
		List<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();
		for (JsonNode template : json.path("templates"))
			templates.add(FeatureTemplate.fromJson(template.traverse()));
		// A missing templates array gives an empty array, never null.
		type.templates = templates.toArray(new FeatureTemplate[0]);
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Map<String, Domain> getDomains() {
		return domains;
	}

	/** The type's templates, empty when it has none. */
	public FeatureTemplate[] getTemplates() {
		return templates;
	}
}
