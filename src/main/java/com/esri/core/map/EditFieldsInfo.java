/*
 * Names of a layer's edit-tracking fields for the creator, creation date, last editor and last
 * edit date, plus the realm. They are read once from the layer's JSON and exposed read-only.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The fields in which a layer tracks who created and last edited a feature, and when.
 */
public class EditFieldsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String creationDateField;
	private String creatorField;
	private String editDateField;
	private String editorField;
	private String realm;

	/** Reads the layer's "editFieldsInfo" object; null for a JSON null. The parser is left at its end. */
	public static EditFieldsInfo fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		if (json == null || !json.isObject())
			return null;
		// Each absent or non-text field is left null, so a layer that tracks only edits has null
		// creation fields.
		EditFieldsInfo info = new EditFieldsInfo();
		info.creationDateField = json.path("creationDateField").getTextValue();
		info.creatorField = json.path("creatorField").getTextValue();
		info.editDateField = json.path("editDateField").getTextValue();
		info.editorField = json.path("editorField").getTextValue();
		info.realm = json.path("realm").getTextValue();
		return info;
	}

	public String getCreationDateField() {
		return creationDateField;
	}

	public String getCreatorField() {
		return creatorField;
	}

	public String getEditDateField() {
		return editDateField;
	}

	public String getEditorField() {
		return editorField;
	}

	public String getRealm() {
		return realm;
	}
}
