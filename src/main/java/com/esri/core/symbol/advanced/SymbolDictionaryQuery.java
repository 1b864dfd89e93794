package com.esri.core.symbol.advanced;

import java.util.ArrayList;
import java.util.List;

/**
 * An un-supported class used to query for a specific symbol or symbols in a
 * dictionary.
 */
@Deprecated
public class SymbolDictionaryQuery {

	private ArrayList filters = new ArrayList();
	private ArrayList keywords = new ArrayList();

	/**
	 * Adds a new filter to the query.
	 * 
	 * @param filter {@link SymbolDictionaryFilter} to be added to a query
	 */
	public void addFilter(SymbolDictionaryFilter filter) {
		// A filter without a name is dropped silently, and so is a null keyword below.
		if (filter != null && filter.getName() != null) {
			this.filters.add(filter);
		}
	}

	/**
	 * Adds a new keyword to the query.
	 * 
	 * @param keyword
	 *            keyword to be added to a query
	 */
	public void addKeyword(String keyword) {
		if (keyword != null) {
			this.keywords.add(keyword);
		}
	}

	/**
	 * Clears a query of any previous filters or keywords.
	 */
	public void clear() {
		this.filters.clear();
		this.keywords.clear();
	}

	/**
	 * Gets a list of all filters included in a query.
	 * 
	 * @return List of {@link SymbolDictionaryFilter}s
	 */
	public List getFilters() {
		// The list is copied so callers cannot change the query through it. The filter objects
		// themselves are shared.
		return new ArrayList(this.filters);
	}

	/**
	 * Gets a list of all keywords included in a query.
	 * 
	 * @return List of keyword strings
	 */
	public List getKeywords() {
		return new ArrayList(this.keywords);
	}

	/**
	 * Removes a filter from a query.
	 * 
	 * @param filter
	 *            filter to be removed from a query
	 */
	public void removeFilter(SymbolDictionaryFilter filter) {
		// Matching uses SymbolDictionaryFilter.equals, so any instance with equal name and value
		// removes the first match only.
		this.filters.remove(filter);
	}

	/**
	 * Removes a keyword from a query.
	 * 
	 * @param keyword
	 *            keyword string to be removed from a query
	 */
	public void removeKeyword(String keyword) {
		// Duplicates are allowed, and only the first occurrence is removed.
		this.keywords.remove(keyword);
	}
}
