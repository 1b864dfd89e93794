/*
 * Stand-in for a portal at /gis on the stand-in server, which the portal and catalog code talk
 * to: its sharing API at /gis/sharing/rest and the older one at /gis/sharing (same data,
 * items then also carry "uploaded", groups "isPublic"), with the users, groups, items, comments
 * and related items of data/portal/portal.json, the items' data files beside it, and thumbnails
 * drawn on request. Its token endpoints are TokenRoutes' (which serve the portal roots "" and
 * "/gis"): a request names its user with a token from there. Public items and groups are seen
 * by anyone, the others by their owner and the members of the groups they are shared with; a
 * refused request gets the REST error (499 without a token, 498 with a bad one, else 403). Search
 * finds items and groups by a query of terms joined by AND (field:value, field:("a" +"b" -"c") or
 * bare words, over title, tags, type, owner, group, id, itemtype, access), in pages.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class PortalRoutes {

	private static final String ROOT = "/gis";
	private static final String SHARING = ROOT + "/sharing";
	private static final Pattern FIELD = Pattern.compile("(\\w+):(.*)", Pattern.DOTALL);
	private static final Pattern CHOICE = Pattern.compile("([+-]?)(\"[^\"]*\"|[^\\s()]+)");
	private static JsonNode portal;

	private PortalRoutes() {
	}

	static void register(StandInServer server) throws IOException {
		portal = StandInServer.data("portal/portal.json");
		server.route(SHARING, PortalRoutes::sharing);
		server.route(ROOT + "/arcgismobile.txt",
				call -> call.send(200, "text/plain;charset=UTF-8", file("arcgismobile.txt")));
	}

	private static void sharing(StandInServer.Call call) throws IOException {
		String user = TokenRoutes.user(call);
		if (call.param("token") != null && user == null) {
			TokenRoutes.refused(call);
			return;
		}
		boolean rest = call.path.startsWith(SHARING + "/rest");
		List<String> segments = new ArrayList<String>();
		for (String segment : call.path.substring(SHARING.length() + (rest ? 5 : 0)).split("/"))
			if (!segment.isEmpty())
				segments.add(segment);
		String at = String.join("/", segments.subList(0, Math.min(2, segments.size())));
		if (segments.isEmpty()) {
			ObjectNode version = StandInServer.JSON.createObjectNode();
			version.putObject("authInfo").put("isTokenBasedSecurity", true);
			version.put("currentVersion", portal.path("currentVersion").getTextValue());
			reply(call, version);
		} else if (segments.size() == 2 && (at.equals("portals/self") || at.equals("accounts/self"))) {
			ObjectNode self = copy(portal.path("self"));
			if (find("users", "username", user) != null)
				self.put("user", user(find("users", "username", user)));
			reply(call, self);
		} else if (at.equals("search")) {
			List<JsonNode> items = new ArrayList<JsonNode>();
			for (JsonNode item : portal.path("items"))
				if (sees(user, item))
					items.add(item);
			reply(call, page(call, items, "results", rest));
		} else if (at.equals("community/users") && segments.size() > 2) {
			users(call, user, segments, rest);
		} else if (at.equals("community/groups")) {
			groups(call, user, segments, rest);
		} else if (at.equals("content/items") && segments.size() > 2) {
			items(call, user, segments, rest);
		} else if (at.equals("content/groups") && segments.size() == 3) {
			JsonNode group = find("groups", "id", segments.get(2));
			List<JsonNode> items = new ArrayList<JsonNode>();
			for (JsonNode item : portal.path("items"))
				if (sees(user, item) && listed(item, "groups", segments.get(2)))
					items.add(item);
			if (group == null || !sees(user, group))
				deny(call);
			else
				reply(call, page(call, items, "items", rest));
		} else if (at.equals("content/users") && segments.size() == 3) {
			JsonNode owner = find("users", "username", segments.get(2));
			List<JsonNode> items = new ArrayList<JsonNode>();
			for (JsonNode item : portal.path("items"))
				if (segments.get(2).equals(item.path("owner").getTextValue()))
					items.add(item);
			if (owner == null || !segments.get(2).equals(user)) {
				deny(call);
				return;
			}
			ObjectNode content = page(call, items, "items", rest);
			content.put("username", segments.get(2));
			content.put("currentFolder", (JsonNode) null);
			content.put("folders", owner.path("folders"));
			reply(call, content);
		} else {
			call.error(400, "Invalid URL");
		}
	}

	/** community/users/{name} and its thumbnail: for signed-in users; the user's own groups too. */
	private static void users(StandInServer.Call call, String user, List<String> segments, boolean rest) throws IOException {
		JsonNode account = find("users", "username", segments.get(2));
		if (user == null) {
			deny(call);
		} else if (account == null) {
			call.error(400, "User not found");
		} else if (segments.size() > 4 && segments.get(3).equals("info")) {
			thumbnail(call, account, segments);
		} else {
			ObjectNode answer = user(account);
			if (user.equals(segments.get(2))) {
				ArrayNode groups = answer.putArray("groups");
				for (JsonNode group : portal.path("groups"))
					if (member(group, user))
						groups.add(group(group, rest));
			}
			reply(call, answer);
		}
	}

	/** community/groups (search), community/groups/{id}/users and a group's thumbnail. */
	private static void groups(StandInServer.Call call, String user, List<String> segments, boolean rest) throws IOException {
		if (segments.size() == 2) {
			List<JsonNode> groups = new ArrayList<JsonNode>();
			for (JsonNode group : portal.path("groups"))
				if (sees(user, group))
					groups.add(group);
			reply(call, page(call, groups, "results", rest));
			return;
		}
		JsonNode group = find("groups", "id", segments.get(2));
		if (group == null || !sees(user, group)) {
			deny(call);
		} else if (segments.size() == 4 && segments.get(3).equals("users")) {
			ObjectNode users = StandInServer.JSON.createObjectNode();
			users.put("owner", group.path("owner").getTextValue());
			users.put("admins", group.path("admins"));
			users.put("users", group.path("users"));
			reply(call, users);
		} else if (segments.size() > 4 && segments.get(3).equals("info")) {
			thumbnail(call, group, segments);
		} else {
			reply(call, group(group, rest));
		}
	}

	/** content/items/{id} and its data, comments, related items and thumbnail. */
	private static void items(StandInServer.Call call, String user, List<String> segments, boolean rest) throws IOException {
		JsonNode item = find("items", "id", segments.get(2));
		String part = segments.size() > 3 ? segments.get(3) : "";
		if (item == null) {
			call.error(400, "Item does not exist or is inaccessible.");
		} else if (!sees(user, item)) {
			deny(call);
		} else if (part.isEmpty()) {
			reply(call, item(item, rest));
		} else if (part.equals("data")) {
			// Any data file not ending in .json goes out as CSV, whatever it holds; a real portal
			// serves an uploaded file with its own type.
			String data = item.path("data").getTextValue();
			if (data == null)
				call.error(400, "The item has no data.");
			else if (data.endsWith(".json"))
				reply(call, StandInServer.data("portal/" + data));
			else
				call.send(200, "text/csv;charset=UTF-8", file(data));
		} else if (part.equals("comments")) {
			ObjectNode comments = StandInServer.JSON.createObjectNode();
			JsonNode list = portal.path("comments").path(segments.get(2));
			comments.put("comments", list.isArray() ? list : StandInServer.JSON.createArrayNode());
			reply(call, comments);
		} else if (part.equals("relatedItems")) {
			boolean reverse = "reverse".equals(call.param("direction"));
			String type = call.param("relationshipType");
			ArrayNode related = StandInServer.JSON.createArrayNode();
			for (JsonNode relation : portal.path("relationships")) {
				JsonNode other = find("items", "id", relation.path(reverse ? "origin" : "destination").getTextValue());
				if (segments.get(2).equals(relation.path(reverse ? "destination" : "origin").getTextValue())
						&& (type == null || type.equals(relation.path("type").getTextValue())) && sees(user, other))
					related.add(item(other, rest));
			}
			ObjectNode answer = StandInServer.JSON.createObjectNode();
			answer.put("total", related.size());
			answer.put("relatedItems", related);
			reply(call, answer);
		} else if (part.equals("info") && segments.size() > 4) {
			thumbnail(call, item, segments);
		} else {
			call.error(400, "Invalid URL");
		}
	}

	/** One page of the items or groups the query finds: start (from 1) and num from the request. */
	private static ObjectNode page(StandInServer.Call call, List<JsonNode> all, String name, boolean rest) {
		String query = call.param("q");
		List<JsonNode> found = new ArrayList<JsonNode>();
		for (JsonNode node : all)
			if (query == null || matches(node, query))
				found.add(node);
		final String sortField = call.param("sortField");
		final int order = "desc".equalsIgnoreCase(call.param("sortOrder")) ? -1 : 1;
		if (sortField != null)
			Collections.sort(found, (a, b) -> order * compare(field(a, sortField), field(b, sortField)));
		int start = Math.max(1, number(call.param("start"), 1));
		int num = Math.max(0, Math.min(100, number(call.param("num"), 10)));
		int end = Math.min(found.size(), start - 1 + num);
		ObjectNode page = StandInServer.JSON.createObjectNode();
		page.put("query", query);
		page.put("total", found.size());
		page.put("start", start);
		page.put("num", num);
		page.put("nextStart", end < found.size() ? end + 1 : -1);
		ArrayNode results = page.putArray(name);
		for (JsonNode node : found.subList(Math.min(start - 1, end), end))
			results.add(node.has("admins") ? group(node, rest) : item(node, rest));
		return page;
	}

	/** Whether the node matches every term of the query. */
	private static boolean matches(JsonNode node, String query) {
		int depth = 0, from = 0;
		boolean quoted = false;
		List<String> terms = new ArrayList<String>();
		// OR, wildcards and other operators are not read: with no top-level AND the whole query is
		// one term, so "roads OR rivers" is sought as that very phrase in title, snippet or tags,
		// where a real portal search would take either word.
		for (int i = 0; i < query.length(); i++) {
			char c = query.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && (c == '(' || c == ')'))
				depth += c == '(' ? 1 : -1;
			else if (!quoted && depth == 0 && query.startsWith(" AND ", i)) {
				terms.add(query.substring(from, i));
				from = i + 5;
			}
		}
		terms.add(query.substring(from));
		for (String term : terms)
			if (!term(node, term.trim()))
				return false;
		return true;
	}

	/** One term: field:value, field:(choices) with +required and -excluded ones, or bare words. */
	private static boolean term(JsonNode node, String term) {
		Matcher m = FIELD.matcher(term);
		String field = m.matches() ? m.group(1).toLowerCase() : null;
		String value = m.matches() ? m.group(2).trim() : term;
		if (!value.startsWith("("))
			return value.isEmpty() || has(node, field, value.replace("\"", ""));
		boolean choices = false, chosen = false;
		for (Matcher c = CHOICE.matcher(value); c.find();) {
			boolean has = has(node, field, c.group(2).replace("\"", ""));
			if (c.group(1).equals("+") && !has || c.group(1).equals("-") && has)
				return false;
			if (c.group(1).isEmpty()) {
				choices = true;
				chosen |= has;
			}
		}
		return !choices || chosen;
	}

	private static boolean has(JsonNode node, String field, String value) {
		String v = value.toLowerCase();
		if (field == null)
			return text(node, "title").contains(v) || text(node, "snippet").contains(v) || listed(node, "tags", v);
		switch (field) {
		case "title":
		case "snippet":
		case "description":
			return text(node, field).contains(v);
		case "tags":
			return listed(node, "tags", v);
		case "group":
			return listed(node, "groups", v);
		default:
			return text(node, field).equals(v);
		}
	}

	/** The field's text in lower case, the field named in any case; "" when absent. */
	private static String text(JsonNode node, String name) {
		JsonNode value = field(node, name);
		return value == null ? "" : value.asText().toLowerCase();
	}

	private static JsonNode field(JsonNode node, String name) {
		for (Iterator<String> names = node.getFieldNames(); names.hasNext();) {
			String field = names.next();
			if (field.equalsIgnoreCase(name))
				return node.get(field);
		}
		return null;
	}

	private static int compare(JsonNode a, JsonNode b) {
		if (a == null || b == null)
			return a == null ? b == null ? 0 : -1 : 1;
		if (a.isNumber() && b.isNumber())
			return Double.compare(a.asDouble(), b.asDouble());
		return a.asText().compareToIgnoreCase(b.asText());
	}

	private static boolean listed(JsonNode node, String name, String value) {
		for (JsonNode entry : node.path(name))
			if (entry.asText().equalsIgnoreCase(value))
				return true;
		return false;
	}

	/** Whether the user (null when anonymous) may see the item or group. */
	private static boolean sees(String user, JsonNode node) {
		String access = node.path("access").getTextValue();
		if ("public".equals(access))
			return true;
		if (user == null)
			return false;
		if ("org".equals(access) || user.equals(node.path("owner").getTextValue()) || member(node, user))
			return true;
		for (JsonNode group : node.path("groups"))
			if (member(find("groups", "id", group.asText()), user))
				return true;
		return false;
	}

	private static boolean member(JsonNode group, String user) {
		return group != null && group.has("admins")
				&& (listed(group, "admins", user) || listed(group, "users", user));
	}

	private static JsonNode find(String list, String key, String value) {
		for (JsonNode node : portal.path(list))
			if (node.path(key).asText().equals(value))
				return node;
		return null;
	}

	/** An item as served: without the stand-in's own fields; the older API calls created uploaded. */
	private static ObjectNode item(JsonNode item, boolean rest) {
		ObjectNode served = copy(item);
		served.remove("groups");
		served.remove("data");
		if (!rest)
			served.put("uploaded", item.path("created"));
		return served;
	}

	private static ObjectNode group(JsonNode group, boolean rest) {
		ObjectNode served = copy(group);
		served.remove("admins");
		served.remove("users");
		if (!rest) {
			served.put("isPublic", "public".equals(group.path("access").getTextValue()));
			served.put("isOrganization", "org".equals(group.path("access").getTextValue()));
		}
		return served;
	}

	private static ObjectNode user(JsonNode account) {
		ObjectNode served = copy(account);
		served.remove("folders");
		return served;
	}

	private static ObjectNode copy(JsonNode node) {
		ObjectNode copy = StandInServer.JSON.createObjectNode();
		copy.putAll((ObjectNode) node);
		return copy;
	}

	/** A refusal: no token (499) or a bad one (498), else a user without access (403). */
	private static void deny(StandInServer.Call call) throws IOException {
		if (!TokenRoutes.refused(call))
			call.error(403, "You do not have permissions to access this resource or perform this operation.");
	}

	/** The thumbnail the node names after info/: a small PNG in a colour of its own. */
	private static void thumbnail(StandInServer.Call call, JsonNode node, List<String> segments) throws IOException {
		String name = String.join("/", segments.subList(segments.indexOf("info") + 1, segments.size()));
		if (!name.equals(node.path("thumbnail").getTextValue())) {
			call.send(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				image.setRGB(x, y, x < y ? name.hashCode() : 0xffffff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		call.send(200, "image/png", png.toByteArray());
	}

	/** JSON with the stand-in's HTTPS URL for {server}. */
	private static void reply(StandInServer.Call call, JsonNode answer) throws IOException {
		String json = StandInServer.JSON.writeValueAsString(answer).replace("{server}", StandInServer.https());
		call.send(200, "text/plain;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] file(String name) throws IOException {
		return StandInServer.read(PortalRoutes.class.getResourceAsStream("data/portal/" + name));
	}

	private static int number(String text, int otherwise) {
		try {
			return text == null ? otherwise : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
