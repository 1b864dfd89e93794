/*
 * Turns a portal item's JSON into an object bound to its portal; only fromJson creates one.
 * readObject, shared with the group and info readers of this package, reads the value at the
 * parser into a tree and narrows every read failure to JsonParseException.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * An item of a portal (a web map, a service, a file, ...), bound to the portal it was read from.
 */
public class PortalItem {

	private final Portal portal;
	private String itemId;
	private String owner;
	private String title;
	private String type;
	private String url;
	private String thumbnailFileName;
	private PortalAccess access;
	private final List<String> tags = new ArrayList<String>();

	private PortalItem(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Reads the item object at the parser (on its START_OBJECT or just before it) and leaves the
	 * parser at its end. Null when no object is there.
	 */
	public static PortalItem fromJson(JsonParser parser, Portal portal) throws JsonParseException {
		JsonNode node = readObject(parser);
		if (node == null)
			return null;
		PortalItem item = new PortalItem(portal);
		item.itemId = node.path("id").getTextValue();
		item.owner = node.path("owner").getTextValue();
		item.title = node.path("title").getTextValue();
		item.type = node.path("type").getTextValue();
		item.url = node.path("url").getTextValue();
		item.thumbnailFileName = node.path("thumbnail").getTextValue();
		// Access is read with false as the second argument, where groups pass true.
		item.access = PortalAccess.fromValue(node.path("access").getTextValue(), false);
		// A missing tags array leaves the list empty; each tag is taken as text, so 5 becomes "5".
		for (JsonNode tag : node.path("tags"))
			item.tags.add(tag.asText());
		return item;
	}

	/**
	 * The object at the parser as a tree, read through its END_OBJECT; null when the value there
	 * is not an object. Read failures come as parse failures, the only ones the portal's readers
	 * declare.
	 */
	static JsonNode readObject(JsonParser parser) throws JsonParseException {
		try {
			JsonNode node = JsonUtil.readNode(parser);
			return node != null && node.isObject() ? node : null;
		} catch (JsonParseException e) {
			throw e;
		} catch (IOException e) {
			// Other I/O failures are wrapped with the parser's current location and keep the
			// original as their cause.
			throw new JsonParseException(e.getMessage(), parser.getCurrentLocation(), e);
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getOwner() {
		return owner;
	}

	public String getTitle() {
		return title;
	}

	/** The item type, e.g. "Web Map". */
	public String getType() {
		return type;
	}

	/** The URL of a service item; null for other items. */
	public String getUrl() {
		return url;
	}

	/** The thumbnail's file name under the item's info resource, e.g. "thumbnail/map.png". */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	public PortalAccess getAccess() {
		return access;
	}

	public List<String> getTags() {
		// The list itself is returned, so changes made through it alter the item.
		return tags;
	}

	public Portal getPortal() {
		return portal;
	}
}
