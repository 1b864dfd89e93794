/*
 * Carries what a web map load should use in place of the web map's own content: either a base map,
 * or base and operational layer lists. Null lists become empty lists, so callers can iterate them
 * without null checks.
 */
package com.esri.android.map;

import com.esri.core.portal.BaseMap;

import java.util.Collections;
import java.util.List;

class WebMapContent {

	private final BaseMap	baseMap;
	private final List		baseLayers;
	private final List		operationalLayers;

	public WebMapContent(BaseMap baseMap) {
		this.baseMap = baseMap;
		this.baseLayers = Collections.EMPTY_LIST;
		this.operationalLayers = Collections.EMPTY_LIST;
	}

	public WebMapContent(List baseLayers, List operationalLayers) {
		this.baseMap = null;
		this.baseLayers = (baseLayers == null) ? Collections.EMPTY_LIST : baseLayers;
		this.operationalLayers = (operationalLayers == null) ? Collections.EMPTY_LIST : operationalLayers;
	}

	public BaseMap getBaseMap() {
		return this.baseMap;
	}

	public List getBaseLayers() {
		return this.baseLayers;
	}

	public List getOperationalLayers() {
		return this.operationalLayers;
	}

	/**
	 * True when either list is non-empty; an object built from a base map always returns false.
	 */
	public boolean hasLayers() {
		return ((baseLayers.isEmpty() == false) || (operationalLayers.isEmpty() == false));
	}
}
