/*
 * Builds one page of portal search results from the answer JSON and keeps the search that produced
 * it, so callers can page on. fromJson reads the answer as a tree and records the total and
 * nextStart. It then hands each element of results to PortalGroup or PortalItem through a parser
 * of its own. getNextQueryParams turns nextStart into the next search through
 * PortalQueryParams.from.
 */
package com.esri.core.portal;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * One page of the results of a portal search ({@link PortalItem}s or {@link PortalGroup}s), with
 * the total the query found and the search for the next page.
 */
public class PortalQueryResultSet<T> {

	private final PortalQueryParams queryParams;
	private final List<T> results = new ArrayList<T>();
	private int totalResults;
	/**
	 * -1 means no next page until an answer sets it; a set read from no object keeps it and so has
	 * no next search.
	 */
	private int nextStart = -1;

	private PortalQueryResultSet(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	/**
	 * Reads a search answer ({total, start, num, nextStart, results[]}) at the parser; its results
	 * are groups when asked for, else items.
	 */
	public static PortalQueryResultSet fromJson(JsonParser parser, PortalQueryParams queryParams,
			Portal portal, boolean groups) throws JsonParseException {
		PortalQueryResultSet resultSet = new PortalQueryResultSet(queryParams);
		JsonNode node = PortalItem.readObject(parser);
		// No object at the parser gives an empty page with total 0 rather than null.
		if (node == null)
			return resultSet;
		resultSet.totalResults = node.path("total").getIntValue();
		// asInt(-1) gives -1 when nextStart is missing, which ends the paging.
		resultSet.nextStart = node.path("nextStart").asInt(-1);
		// Iterating a missing results node yields nothing, so the page is then empty.
		for (JsonNode result : node.path("results")) {
			// traverse gives each result a parser over just its subtree, so the item and group
			// readers work as they would on a stream.
			JsonParser resultParser = result.traverse();
			resultSet.results.add(groups ? PortalGroup.fromJson(resultParser, portal)
					: PortalItem.fromJson(resultParser, portal));
		}
		return resultSet;
	}

	/** How many results the query found in all. */
	public int getTotalResults() {
		return totalResults;
	}

	/** The results of this page. */
	public List<T> getResults() {
		return results;
	}

	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	/** The search for the next page; null when this page is the last one. */
	public PortalQueryParams getNextQueryParams() {
		// Any nextStart below 1, including the -1 default, means the last page. For example,
		// nextStart 21 gives the same search starting at 21.
		return nextStart < 1 || queryParams == null ? null : queryParams.from(nextStart);
	}
}
