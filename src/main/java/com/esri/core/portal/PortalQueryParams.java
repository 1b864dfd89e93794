/*
 * Holds one portal search and turns it into request parameters. The query is fixed at
 * construction, while paging and sort settings stay mutable. generateRequestParams writes them in
 * a fixed order. from copies every setting except the start, and that copy is how a result set
 * builds the search for its next page.
 */
package com.esri.core.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A search of a portal's items or groups: the query (e.g. "type:\"Web Map\" AND owner:jdoe"), the
 * page to return (first result from 1, number of results) and the order.
 */
public class PortalQueryParams {

	private final String query;
	/**
	 * With these defaults a new search asks for the first ten results: start 1, num 10.
	 */
	private int startIndex = 1;
	private int limit = 10;
	private String sortField;
	private boolean descending;

	public PortalQueryParams(String query) {
		this.query = query;
	}

	/** The position of the first result to return, from 1. */
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/** How many results a page holds at most. */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/** Orders the results by the field (e.g. "title", "created"), ascending or descending. */
	public void setSortField(String sortField, boolean descending) {
		this.sortField = sortField;
		this.descending = descending;
	}

	/** The search's request parameters: q, start, num, sortField, sortOrder. */
	public Map<String, String> generateRequestParams() {
		// LinkedHashMap keeps insertion order, so the parameters come out as q, start, num, then
		// the sort pair.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("q", query);
		params.put("start", String.valueOf(startIndex));
		params.put("num", String.valueOf(limit));
		// Without a sort field neither sortField nor sortOrder is sent, so the descending flag
		// alone has no effect.
		if (sortField != null) {
			params.put("sortField", sortField);
			params.put("sortOrder", descending ? "desc" : "asc");
		}
		return params;
	}

	/** The same search from another position. */
	PortalQueryParams from(int start) {
		// For example, a search with limit 10 whose answer gave nextStart 11 becomes a copy that
		// starts at 11 with the same query, limit and order.
		PortalQueryParams next = new PortalQueryParams(query);
		next.startIndex = start;
		next.limit = limit;
		next.sortField = sortField;
		next.descending = descending;
		return next;
	}
}
