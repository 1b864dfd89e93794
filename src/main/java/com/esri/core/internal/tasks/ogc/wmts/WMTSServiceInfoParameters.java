/*
 * Holds how the capabilities are requested, REST by default, and yields the query parameters for
 * that mode. WMTSServiceInfoTask also uses the mode to choose the URL.
 */
package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How to ask a WMTS for its capabilities: REST (the capabilities document under the service URL)
 * or KVP (a GetCapabilities request in the query).
 */
public class WMTSServiceInfoParameters extends TaskParameters {

	private static final long serialVersionUID = 1L;

	/**
	 * REST is the default, so generateRequestParams returns an empty map unless KVP is chosen.
	 */
	private WMTSServiceMode serviceMode = WMTSServiceMode.REST;

	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(WMTSServiceMode serviceMode) {
		this.serviceMode = serviceMode;
	}

	/** SERVICE, REQUEST and VERSION for KVP; none for REST. */
	@Override
	public Map generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (serviceMode == WMTSServiceMode.KVP) {
			params.put("SERVICE", "WMTS");
			params.put("REQUEST", "GetCapabilities");
			params.put("VERSION", "1.0.0");
		}
		return params;
	}

	@Override
	public boolean validate() {
		// Only a null mode fails, since both REST and KVP lead to a request.
		return serviceMode != null;
	}
}
