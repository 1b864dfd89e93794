/*
 * Holds the tuning of a local locator engine as four plain values with defaults.
 */
package com.esri.core.tasks.geocode;

/**
 * Settings of a local locator's engine: how it keeps relations and dictionaries, and how much
 * memory (in megabytes) it may use.
 */
public class LocatorSettings {
	/**
	 * Defaults: relations not cached, redundant relations excluded, dictionaries not preloaded,
	 * and a memory limit of 200 megabytes.
	 */
	private boolean cacheRelations = false;
	private boolean excludeRedundantRelations = true;
	private boolean preloadDictionaries = false;
	private long memoryLimit = 200;

	public boolean getCacheRelations() {
		return cacheRelations;
	}

	public void setCacheRelations(boolean cacheRelations) {
		this.cacheRelations = cacheRelations;
	}

	public boolean getExcludeRedundantRelations() {
		return excludeRedundantRelations;
	}

	public void setExcludeRedundantRelations(boolean excludeRedundantRelations) {
		this.excludeRedundantRelations = excludeRedundantRelations;
	}

	public boolean getPreloadDictionaries() {
		return preloadDictionaries;
	}

	public void setPreloadDictionaries(boolean preloadDictionaries) {
		this.preloadDictionaries = preloadDictionaries;
	}

	public long getMemoryLimit() {
		return memoryLimit;
	}

	/**
	 * The value is kept as given, zero or negative included; nothing here checks it.
	 */
	public void setMemoryLimit(long memoryLimit) {
		this.memoryLimit = memoryLimit;
	}
}
