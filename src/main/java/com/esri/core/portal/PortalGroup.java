/*
 * Turns a portal group's JSON into an object bound to the portal it came from; only fromJson
 * creates one, since the constructor is private. It reads the object through
 * PortalItem.readObject, so read failures surface as JsonParseException.
 */
package com.esri.core.portal;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * A group of a portal, whose members share items.
 */
public class PortalGroup {

	private final Portal portal;
	private String groupId;
	private String title;
	private String owner;
	private PortalAccess access;

	private PortalGroup(Portal portal) {
		this.portal = portal;
	}

	/** Reads the group object at the parser through its end; null when no object is there. */
	public static PortalGroup fromJson(JsonParser parser, Portal portal) throws JsonParseException {
		JsonNode node = PortalItem.readObject(parser);
		if (node == null)
			return null;
		PortalGroup group = new PortalGroup(portal);
		// A missing id, title or owner, or one that is not text, comes out null.
		group.groupId = node.path("id").getTextValue();
		group.title = node.path("title").getTextValue();
		group.owner = node.path("owner").getTextValue();
		group.access = PortalAccess.fromValue(node.path("access").getTextValue(), true);
		return group;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public PortalAccess getAccess() {
		return access;
	}

	public Portal getPortal() {
		return portal;
	}
}
