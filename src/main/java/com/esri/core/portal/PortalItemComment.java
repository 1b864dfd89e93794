/*
 * Turns one comment object of portal JSON into a read-only value holding its id, owner, text and
 * creation time. fromJson first reads the whole object as a tree, so the parser ends past the
 * object whatever fields it holds. Absent fields come back as null text or as zero.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * A comment a user left on a portal item.
 */
public class PortalItemComment {

	private String commentId;
	private String owner;
	private String comment;
	private long created;

	private PortalItemComment() {
	}

	/** Reads the comment object at the parser through its end; null when no object is there. */
	public static PortalItemComment fromJson(JsonParser parser) throws IOException {
		JsonNode node = JsonUtil.readNode(parser);
		// Anything but an object, such as a JSON null or an array, gives null rather than an empty
		// comment.
		if (node == null || !node.isObject())
			return null;
		PortalItemComment comment = new PortalItemComment();
		comment.commentId = node.path("id").getTextValue();
		comment.owner = node.path("owner").getTextValue();
		comment.comment = node.path("comment").getTextValue();
		// path never returns null; a missing "created" gives a missing node, whose long value is
		// 0.
		comment.created = node.path("created").getLongValue();
		return comment;
	}

	public String getCommentId() {
		return commentId;
	}

	/** The user who wrote the comment. */
	public String getOwner() {
		return owner;
	}

	public String getComment() {
		return comment;
	}

	/** When the comment was written, in epoch milliseconds. */
	public long getCreated() {
		return created;
	}
}
