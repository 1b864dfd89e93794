/*
 * Turns a classification definition and an optional where clause into the parameters of a
 * generateRenderer request. validate only checks that a definition is set, and
 * generateRequestParams calls toJson on that definition without checking it first.
 */
package com.esri.core.internal.tasks.ags.generaterenderer;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.renderer.ClassificationDefinition;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a layer's generateRenderer operation classifies: the classification definition, over the
 * features that meet the where clause (all when there is none).
 */
public class GenerateRendererParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization skips transient fields, so a deserialized copy has a null definition and
	 * fails validate until setClassificationDefinition is called again.
	 */
	private transient ClassificationDefinition classificationDefinition;
	private String where;

	public GenerateRendererParameters(ClassificationDefinition classificationDefinition) {
		this.classificationDefinition = classificationDefinition;
	}

	@Override
	public Map generateRequestParams() {
		// LinkedHashMap keeps insertion order, so classificationDef is always sent before where.
		Map<String, String> params = new LinkedHashMap<String, String>();
		try {
			params.put("classificationDef", classificationDefinition.toJson());
		} catch (IOException e) {
			// generateRequestParams declares no checked exceptions, so the IOException from toJson
			// is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		// The where key is put even when no clause was set, with a null value.
		params.put("where", where);
		return params;
	}

	@Override
	public boolean validate() {
		return classificationDefinition != null;
	}

	public ClassificationDefinition getClassificationDefinition() {
		return classificationDefinition;
	}

	public void setClassificationDefinition(ClassificationDefinition classificationDefinition) {
		this.classificationDefinition = classificationDefinition;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}
}
