/*
 * Stand-in for geocode services: /gis/rest/services/<Name>/GeocodeServer for each gazetteer
 * data/geocode/<Name>.json (the service's description and fields, and its addresses with their
 * longitudes and latitudes), with the operations find, findAddressCandidates, suggest, reverseGeocode and
 * geocodeAddresses. Text is matched word by word: an address scores the share of the asked words
 * it holds (100 for all of them), and addresses under the MinimumCandidateScore of the locator
 * properties are left out. Reverse geocoding gives the nearest address within the distance in
 * meters (100 when none is asked for). Points go out in the outSR asked for, projected by
 * GeometryEngine. Bad parameters get the service's error 400. The Gazetteer class is also the
 * engine of the local locator's stand-in (ShadowLocalLocator).
 */
package server;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.node.ObjectNode;

public final class GeocodeRoutes {

	private static final String SERVICES = "/gis/rest/services/";
	/** The gazetteers under data/geocode, each served as the geocode service of its name. */
	private static final String[] NAMES = { "Kaduna" };
	private static final double DEFAULT_DISTANCE = 100;
	private static final int DEFAULT_SUGGESTIONS = 5;

	private GeocodeRoutes() {
	}

	static void register(StandInServer server) throws IOException {
		for (String name : NAMES) {
			final Gazetteer gazetteer = new Gazetteer(StandInServer.data("geocode/" + name + ".json"));
			server.route(SERVICES + name + "/GeocodeServer", call -> answer(gazetteer, call));
		}
	}

	private static void answer(Gazetteer gazetteer, StandInServer.Call call) throws IOException {
		String operation = call.path.substring(call.path.indexOf("/GeocodeServer") + "/GeocodeServer".length());
		try {
			SpatialReference outSR = outSR(gazetteer, call.param("outSR"));
			switch (operation.replaceAll("^/|/$", "")) {
			case "":
				call.json(info(gazetteer));
				break;
			case "find":
				find(gazetteer, call, outSR);
				break;
			case "findAddressCandidates":
				findAddressCandidates(gazetteer, call, outSR);
				break;
			case "suggest":
				suggest(gazetteer, call);
				break;
			case "reverseGeocode":
				reverseGeocode(gazetteer, call, outSR);
				break;
			case "geocodeAddresses":
				geocodeAddresses(gazetteer, call, outSR);
				break;
			default:
				call.error(400, "Unable to complete operation.");
			}
		} catch (IllegalArgumentException | JsonProcessingException e) {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("code", 400);
			error.put("message", "Cannot perform query. Invalid query parameters.");
			error.put("details", new String[] { e.getMessage() });
			call.json(Collections.singletonMap("error", error));
		}
	}

	/** The service's root: the gazetteer file without its addresses. */
	private static ObjectNode info(Gazetteer gazetteer) {
		ObjectNode info = StandInServer.JSON.createObjectNode();
		// The version is fixed here, whereas a real geocode service reports the version of the
		// server it runs on.
		info.put("currentVersion", 10.21);
		for (Iterator<Map.Entry<String, JsonNode>> it = gazetteer.file.getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> field = it.next();
			if (!field.getKey().equals("addresses"))
				info.put(field.getKey(), field.getValue());
		}
		return info;
	}

	private static void find(Gazetteer gazetteer, StandInServer.Call call, SpatialReference outSR) throws IOException {
		List<Candidate> found;
		if (call.param("magicKey") != null)
			found = Collections.singletonList(gazetteer.byKey(call.param("magicKey")));
		else
			found = gazetteer.match(required(call, "text"));
		List<Object> locations = new ArrayList<Object>();
		for (Candidate candidate : limit(within(found, call, "bbox"), call.param("maxLocations"))) {
			Map<String, Object> feature = new LinkedHashMap<String, Object>();
			feature.put("geometry", point(gazetteer, candidate.point, outSR, false));
			feature.put("attributes", gazetteer.attributes(candidate, outFields(call)));
			Map<String, Object> location = new LinkedHashMap<String, Object>();
			location.put("name", gazetteer.matchAddress(candidate.address));
			location.put("extent", extent(gazetteer, candidate.point, outSR));
			location.put("feature", feature);
			locations.add(location);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("spatialReference", spatialReference(gazetteer, outSR));
		answer.put("locations", locations);
		call.json(answer);
	}

	private static void findAddressCandidates(Gazetteer gazetteer, StandInServer.Call call, SpatialReference outSR)
			throws IOException {
		List<Object> candidates = new ArrayList<Object>();
		List<Candidate> found = gazetteer.match(addressText(gazetteer, call.params));
		for (Candidate candidate : limit(within(found, call, "searchExtent"), call.param("maxLocations"))) {
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("address", gazetteer.matchAddress(candidate.address));
			json.put("location", point(gazetteer, candidate.point, outSR, false));
			json.put("score", candidate.score);
			json.put("attributes", gazetteer.attributes(candidate, outFields(call)));
			json.put("extent", extent(gazetteer, candidate.point, outSR));
			candidates.add(json);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("spatialReference", spatialReference(gazetteer, outSR));
		answer.put("candidates", candidates);
		call.json(answer);
	}

	private static void suggest(Gazetteer gazetteer, StandInServer.Call call) throws IOException {
		String max = call.param("maxSuggestions");
		List<Object> suggestions = new ArrayList<Object>();
		for (Candidate candidate : limit(within(gazetteer.suggest(required(call, "text")), call, "searchExtent"),
				max == null ? String.valueOf(DEFAULT_SUGGESTIONS) : max)) {
			Map<String, Object> suggestion = new LinkedHashMap<String, Object>();
			suggestion.put("text", gazetteer.matchAddress(candidate.address));
			suggestion.put("magicKey", String.valueOf(candidate.index));
			// isCollection is always false here, as no category is ever suggested; a real service
			// sets it true for category suggestions.
			suggestion.put("isCollection", false);
			suggestions.add(suggestion);
		}
		call.json(Collections.singletonMap("suggestions", suggestions));
	}

	private static void reverseGeocode(Gazetteer gazetteer, StandInServer.Call call, SpatialReference outSR)
			throws IOException {
		Point location = (Point) geometry(gazetteer, required(call, "location"));
		double distance = call.param("distance") == null ? 0 : Double.parseDouble(call.param("distance"));
		Candidate nearest = gazetteer.nearest(location, distance > 0 ? distance : DEFAULT_DISTANCE);
		if (nearest == null)
			throw new IllegalArgumentException("Unable to find address for the specified location.");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("address", gazetteer.address(nearest.address));
		answer.put("location", point(gazetteer, nearest.point, outSR, true));
		call.json(answer);
	}

	private static void geocodeAddresses(Gazetteer gazetteer, StandInServer.Call call, SpatialReference outSR)
			throws IOException {
		JsonNode records = StandInServer.JSON.readTree(required(call, "addresses")).path("records");
		int maxBatchSize = gazetteer.file.path("locatorProperties").path("MaxBatchSize").getIntValue();
		if (records.size() > maxBatchSize)
			throw new IllegalArgumentException("The number of records exceeds the maximum batch size of "
					+ maxBatchSize + ".");
		List<Object> locations = new ArrayList<Object>();
		for (JsonNode record : records) {
			JsonNode fields = record.path("attributes");
			Map<String, String> address = new LinkedHashMap<String, String>();
			for (Iterator<String> it = fields.getFieldNames(); it.hasNext();) {
				String name = it.next();
				address.put(name, fields.get(name).asText());
			}
			List<Candidate> found = gazetteer.match(addressText(gazetteer, address));
			Candidate best = found.isEmpty() ? null : found.get(0);
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			attributes.put("ResultID", fields.path("OBJECTID").getIntValue());
			// Only M and U are given here: equal best scores still give M with the first of them,
			// while a real batch geocode marks such a tie with T.
			attributes.put("Status", best == null ? "U" : "M");
			Map<String, Object> location = new LinkedHashMap<String, Object>();
			if (best == null) {
				attributes.put("Score", 0);
				attributes.put("Match_addr", "");
				location.put("address", "");
				Map<String, Object> none = new LinkedHashMap<String, Object>();
				none.put("x", "NaN");
				none.put("y", "NaN");
				location.put("location", none);
				location.put("score", 0);
			} else {
				attributes.putAll(gazetteer.attributes(best, null));
				location.put("address", gazetteer.matchAddress(best.address));
				location.put("location", point(gazetteer, best.point, outSR, false));
				location.put("score", best.score);
			}
			location.put("attributes", attributes);
			locations.add(location);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("spatialReference", spatialReference(gazetteer, outSR));
		answer.put("locations", locations);
		call.json(answer);
	}

	private static String required(StandInServer.Call call, String name) {
		String value = call.param(name);
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException("'" + name + "' must be specified.");
		return value;
	}

	/** The single line field, or else the address fields the locator knows, joined. */
	private static String addressText(Gazetteer gazetteer, Map<String, String> params) {
		String singleLine = params.get(gazetteer.file.path("singleLineAddressField").path("name").getTextValue());
		if (singleLine != null && !singleLine.trim().isEmpty())
			return singleLine;
		StringBuilder text = new StringBuilder();
		for (JsonNode field : gazetteer.file.path("addressFields")) {
			String value = params.get(field.path("name").getTextValue());
			if (value != null)
				text.append(value).append(' ');
		}
		if (text.toString().trim().isEmpty())
			throw new IllegalArgumentException("The single line field or an address field must be specified.");
		return text.toString();
	}

	/** The names of outFields, null for all ("*"). */
	private static List<String> outFields(StandInServer.Call call) {
		String outFields = call.param("outFields");
		if (outFields == null || outFields.trim().isEmpty())
			return Collections.emptyList();
		return outFields.contains("*") ? null : Arrays.asList(outFields.split("\\s*,\\s*"));
	}

	/** The candidates in the extent parameter, and within the distance of the location if both are given. */
	private static List<Candidate> within(List<Candidate> found, StandInServer.Call call, String extentName)
			throws IOException {
		Gazetteer gazetteer = found.isEmpty() ? null : found.get(0).gazetteer;
		if (gazetteer == null)
			return found;
		Envelope extent = call.param(extentName) == null ? null : (Envelope) geometry(gazetteer, call.param(extentName));
		Point near = call.param("location") == null ? null : (Point) geometry(gazetteer, call.param("location"));
		double distance = call.param("distance") == null ? 0 : Double.parseDouble(call.param("distance"));
		String country = call.param("sourceCountry");
		List<Candidate> within = new ArrayList<Candidate>();
		for (Candidate candidate : found)
			if ((extent == null || extent.contains(candidate.point))
					&& (near == null || distance <= 0 || Gazetteer.meters(near, candidate.point) <= distance)
					&& (country == null || country.equalsIgnoreCase(candidate.address.path("CountryCode").getTextValue())))
				within.add(candidate);
		return within;
	}

	private static List<Candidate> limit(List<Candidate> found, String max) {
		int n = max == null ? 0 : Integer.parseInt(max);
		return n > 0 && n < found.size() ? found.subList(0, n) : found;
	}

	/** A geometry parameter ("x,y" or JSON with an optional spatialReference) in the gazetteer's reference. */
	private static Geometry geometry(Gazetteer gazetteer, String value) throws IOException {
		if (!value.trim().startsWith("{")) {
			String[] xy = value.split(",");
			return new Point(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
		}
		MapGeometry geometry = GeometryEngine.jsonToGeometry(StandInServer.JSON.getJsonFactory().createJsonParser(value));
		if (geometry == null || geometry.getGeometry() == null)
			throw new IllegalArgumentException("Invalid geometry: " + value);
		SpatialReference sr = geometry.getSpatialReference();
		return GeometryEngine.project(geometry.getGeometry(), sr == null ? gazetteer.spatialReference : sr,
				gazetteer.spatialReference);
	}

	/** The outSR parameter (a wkid or spatial reference JSON), null when absent. */
	private static SpatialReference outSR(Gazetteer gazetteer, String value) throws IOException {
		if (value == null || value.trim().isEmpty())
			return null;
		SpatialReference sr = value.trim().startsWith("{")
				? SpatialReference.fromJson(StandInServer.JSON.getJsonFactory().createJsonParser(value))
				: SpatialReference.create(Integer.parseInt(value.trim()));
		int latest = sr == null ? 0 : sr.getLatestID();
		// Besides the gazetteer's own reference, only three wkids pass this check, compared by
		// their latest ID; a real geocode service projects its output to any spatial reference the
		// server supports, so an outSR that works there can get error 400 here.
		if (latest != 4326 && latest != 3857 && latest != 3785 && !sr.equals(gazetteer.spatialReference))
			throw new IllegalArgumentException("Invalid outSR: the service cannot project to " + value + ".");
		return sr;
	}

	private static Map<String, Object> spatialReference(Gazetteer gazetteer, SpatialReference outSR) {
		SpatialReference sr = outSR == null ? gazetteer.spatialReference : outSR;
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("wkid", sr.getID());
		json.put("latestWkid", sr.getLatestID());
		return json;
	}

	private static Map<String, Object> point(Gazetteer gazetteer, Point point, SpatialReference outSR,
			boolean withReference) {
		Point p = (Point) GeometryEngine.project(point, gazetteer.spatialReference, outSR);
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("x", p.getX());
		json.put("y", p.getY());
		if (withReference)
			json.put("spatialReference", spatialReference(gazetteer, outSR));
		return json;
	}

	/** About a hundred meters around the point. */
	private static Map<String, Object> extent(Gazetteer gazetteer, Point point, SpatialReference outSR) {
		// The extent is always the same small box, 0.001 units each way in the gazetteer's
		// reference, whatever was matched; a real service sizes a candidate's extent by the kind
		// of place found, wider for a city than for a house.
		Envelope e = (Envelope) GeometryEngine.project(new Envelope(point.getX() - 0.001, point.getY() - 0.001,
				point.getX() + 0.001, point.getY() + 0.001), gazetteer.spatialReference, outSR);
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("xmin", e.getXMin());
		json.put("ymin", e.getYMin());
		json.put("xmax", e.getXMax());
		json.put("ymax", e.getYMax());
		return json;
	}

	/** An address found, with its score. */
	public static final class Candidate {
		public final Gazetteer gazetteer;
		/** The address's position in the gazetteer, which is its magic key. */
		public final int index;
		public final JsonNode address;
		public final double score;
		/** The address's point in the gazetteer's spatial reference. */
		public final Point point;

		Candidate(Gazetteer gazetteer, int index, double score) {
			this.gazetteer = gazetteer;
			this.index = index;
			this.address = gazetteer.file.path("addresses").get(index);
			this.score = score;
			this.point = new Point(address.path("x").getDoubleValue(), address.path("y").getDoubleValue());
		}
	}

	/**
	 * The addresses of a gazetteer file and what locators ask of them. Each address holds the
	 * values of the address and candidate fields, and its point as x and y.
	 */
	public static final class Gazetteer {
		public final JsonNode file;
		public final SpatialReference spatialReference;

		public Gazetteer(JsonNode file) {
			this.file = file;
			this.spatialReference = SpatialReference.create(file.path("spatialReference").path("wkid").getIntValue());
		}

		/** The addresses that hold enough of the text's words, best first. */
		public List<Candidate> match(String text) {
			List<String> asked = words(text);
			int minimum = file.path("locatorProperties").path("MinimumCandidateScore").getIntValue();
			List<Candidate> found = new ArrayList<Candidate>();
			for (int i = 0; !asked.isEmpty() && i < file.path("addresses").size(); i++) {
				Set<String> words = new HashSet<String>(words(matchAddress(file.path("addresses").get(i))));
				int held = 0;
				for (String word : asked)
					if (words.contains(word))
						held++;
				double score = Math.round(10000.0 * held / asked.size()) / 100.0;
				if (score >= minimum)
					found.add(new Candidate(this, i, score));
			}
			Collections.sort(found, (a, b) -> Double.compare(b.score, a.score));
			return found;
		}

		/** The addresses that hold the text's words, the last one begun only. */
		public List<Candidate> suggest(String text) {
			List<String> asked = words(text);
			List<Candidate> found = new ArrayList<Candidate>();
			for (int i = 0; !asked.isEmpty() && i < file.path("addresses").size(); i++) {
				List<String> words = words(matchAddress(file.path("addresses").get(i)));
				boolean begun = false;
				for (String word : words)
					begun |= word.startsWith(asked.get(asked.size() - 1));
				if (begun && words.containsAll(asked.subList(0, asked.size() - 1)))
					found.add(new Candidate(this, i, 100));
			}
			return found;
		}

		/** The address of a magic key. */
		public Candidate byKey(String magicKey) {
			int index = Integer.parseInt(magicKey);
			if (index < 0 || index >= file.path("addresses").size())
				throw new IllegalArgumentException("Invalid magicKey.");
			return new Candidate(this, index, 100);
		}

		/** The nearest address within the distance in meters of the point, or null. */
		public Candidate nearest(Point point, double meters) {
			Candidate nearest = null;
			for (int i = 0; i < file.path("addresses").size(); i++) {
				Candidate candidate = new Candidate(this, i, 100);
				double distance = meters(point, candidate.point);
				if (distance <= meters && (nearest == null || distance < meters(point, nearest.point)))
					nearest = candidate;
			}
			return nearest;
		}

		/** The values of the address fields, joined. */
		public String matchAddress(JsonNode address) {
			StringBuilder text = new StringBuilder();
			for (JsonNode field : file.path("addressFields")) {
				String value = address.path(field.path("name").getTextValue()).getTextValue();
				if (value != null && !value.isEmpty())
					text.append(text.length() == 0 ? "" : ", ").append(value);
			}
			return text.toString();
		}

		/** The candidate fields of the names (all for null): the score, the matched address and the address's own. */
		public Map<String, Object> attributes(Candidate candidate, Collection<String> names) {
			Map<String, Object> attributes = new LinkedHashMap<String, Object>();
			for (JsonNode field : file.path("candidateFields")) {
				String name = field.path("name").getTextValue();
				if (names != null && !names.contains(name))
					continue;
				if (name.equals("Score"))
					attributes.put(name, candidate.score);
				else if (name.equals("Match_addr"))
					attributes.put(name, matchAddress(candidate.address));
				else
					attributes.put(name, candidate.address.path(name).asText());
			}
			return attributes;
		}

		/** The fields of a reverse geocoded address: the matched address and the address's own. */
		public Map<String, Object> address(JsonNode address) {
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			fields.put("Match_addr", matchAddress(address));
			for (Iterator<String> it = address.getFieldNames(); it.hasNext();) {
				String name = it.next();
				if (!name.equals("x") && !name.equals("y"))
					fields.put(name, address.get(name).asText());
			}
			return fields;
		}

		private static List<String> words(String text) {
			List<String> words = new ArrayList<String>();
			for (String word : String.valueOf(text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
				if (!word.isEmpty())
					words.add(word);
			return words;
		}

		/** Meters between two points of longitude and latitude, on the sphere. */
		public static double meters(Point a, Point b) {
			double dLat = Math.toRadians(b.getY() - a.getY()), dLon = Math.toRadians(b.getX() - a.getX());
			double h = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(Math.toRadians(a.getY())) * Math.cos(Math.toRadians(b.getY())) * Math.pow(Math.sin(dLon / 2), 2);
			return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
		}
	}
}
