/*
 * Describes a portal user read from the portal's JSON: username, full name, email and role,
 * together with the portal the user belongs to. fromJson reads the object through
 * PortalItem.readObject and copies the text fields. Any field that is absent or not text stays
 * null.
 */
package com.esri.core.portal;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * A user of a portal, as the portal describes the user.
 */
public class PortalUser {

	private final Portal portal;
	private String username;
	private String fullName;
	private String email;
	private String role;

	private PortalUser(Portal portal) {
		this.portal = portal;
	}

	/** Reads the user object at the parser through its end; null when no object is there. */
	public static PortalUser fromJson(JsonParser parser, Portal portal) throws JsonParseException {
		JsonNode node = PortalItem.readObject(parser);
		// No object at the parser gives null, not a user with empty fields.
		if (node == null)
			return null;
		PortalUser user = new PortalUser(portal);
		user.username = node.path("username").getTextValue();
		user.fullName = node.path("fullName").getTextValue();
		user.email = node.path("email").getTextValue();
		user.role = node.path("role").getTextValue();
		return user;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	/** The user's role in the organization, e.g. "org_admin". */
	public String getRole() {
		return role;
	}

	public Portal getPortal() {
		return portal;
	}

	@Override
	public String toString() {
		// Only the username and full name appear in the text, so email and role are never part of
		// it.
		return "PortalUser [username=" + username + ", fullName=" + fullName + "]";
	}
}
