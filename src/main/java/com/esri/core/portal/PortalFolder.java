package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a folder on portal for hosting content items.
 */
public class PortalFolder {

	/** The folder id. */
	private String folderId;

	/** The title. */
	private String title;

	/** The username. */
	private String username;

	/** The created. */
	private long created;

	/**
	 * Default constructor for Json.
	 */
	PortalFolder() {
	}

	/**
	 * Instantiates a new portal folder.
	 *
	 * @param folderId
	 *            the folder id
	 * @param title
	 *            the title
	 * @param username
	 *            the username
	 * @param created
	 *            the created
	 */
	public PortalFolder(String folderId, String title, String username,
			long created) {
		this.folderId = folderId;
		this.title = title;
		this.username = username;
		this.created = created;
	}

	/**
	 * From json.
	 *
	 * @param jp
	 *            the jp
	 * @return the portal folder
	 * @throws IOException
	 */
	public static PortalFolder fromJson(JsonParser jp)
			throws IOException {

		PortalFolder pf = null;
		// Returns null rather than throwing when the parser is not at an object start.
		if (!JsonUtil.isObjectStart(jp))
			return null;

		pf = new PortalFolder();
		// This feature stays enabled on the parser after the method returns.
		jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			// Missing fields keep their defaults: null strings and a created value of 0. If a name
			// repeats, the last value wins. Unknown fields are skipped whole.
			if (name.equals("id")) // $NON-NLS-1$
				pf.folderId = jp.getText();
			else if (name.equals("title")) // $NON-NLS-1$
				pf.title = jp.getText();
			else if (name.equals("username")) // $NON-NLS-1$
				pf.username = jp.getText();
			else if (name.equals("created")) // $NON-NLS-1$
				pf.created = jp.getLongValue();
			else
				jp.skipChildren();
		}
		return pf;
	}

	/**
	 * Equals.
	 *
	 * @param obj
	 *            the obj
	 * @return true, if successful
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof, so a subclass with equal fields compares equal.
		if (!(obj instanceof PortalFolder))
			return false;

		PortalFolder other = (PortalFolder) obj;
		// Equality uses all four fields, and nulls match nulls. hashCode uses the same fields, so
		// change both together.
		if (created != other.created) {
			return false;
		}
		if (folderId == null) {
			if (other.folderId != null) {
				return false;
			}
		} else if (!folderId.equals(other.folderId)) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equals(other.username)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the created.
	 *
	 * @return the created
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Gets the folder id.
	 *
	 * @return the folder id
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the username.
	 *
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Hash code.
	 *
	 * @return the int
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits of the long into the low bits. For example, created = 2^32 + 1
		// gives (2^32 + 1) ^ 1 = 2^32, which casts to int 0.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((folderId == null) ? 0 : folderId.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("PortalFolder [folderId=");
		sb.append(folderId);
		sb.append(", title=");
		sb.append(title);
		sb.append(", username=");
		sb.append(username);
		sb.append(", created=");
		sb.append(created);
		sb.append("]");
		return sb.toString();
	}

}
