/*
 * Attachment metadata of a feature, read from the REST attachment JSON object through a tree and
 * exposed read-only.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * An attachment of a feature: its id, name, content type and size in bytes.
 */
public class AttachmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 means no id, both before reading and when the JSON lacks one.
	 */
	private long id = -1;
	private String name;
	private String contentType;
	private long size;

	/** Reads {"id","name","contentType","size"}; the parser is left at its end. */
	public static AttachmentInfo fromJson(JsonParser parser) throws IOException {
		JsonNode json = JsonUtil.readNode(parser);
		AttachmentInfo info = new AttachmentInfo();
		// path gives a missing node for an absent field, so no null checks are needed. An absent
		// id gives -1 and an absent size gives 0. An absent or non-text name or contentType gives
		// null.
		info.id = json.path("id").asLong(-1);
		info.name = json.path("name").getTextValue();
		info.contentType = json.path("contentType").getTextValue();
		info.size = json.path("size").asLong();
		return info;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public long getSize() {
		return size;
	}
}
