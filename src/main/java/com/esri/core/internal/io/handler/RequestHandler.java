/*
 * Holds no logic of its own: each method forwards unchanged to JsonRequestHandler.execute or to
 * ServiceRequestHandler, so retries and token handling live there.
 */
package com.esri.core.internal.io.handler;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Requests by callers outside the service tasks: JSON answers through JsonRequestHandler, streams
 * and bytes through ServiceRequestHandler.
 */
public class RequestHandler extends EsriRequestBase {

	private static final long serialVersionUID = 1L;

	/** A JSON request, as a POST form when asked for. */
	public static JsonParser execute(String url, Map params, boolean post, RequestConfig config) {
		return JsonRequestHandler.execute(url, params, post, config);
	}

	/**
	 * executeGet, executeRequest and the three-argument getJsonParser make the same call, with
	 * post false.
	 */
	public static JsonParser executeGet(String url, Map params, RequestConfig config) {
		return JsonRequestHandler.execute(url, params, false, config);
	}

	public static JsonParser executeRequest(String url, Map params, RequestConfig config) {
		return JsonRequestHandler.execute(url, params, false, config);
	}

	/**
	 * Passes no config, so the request goes without credentials.
	 */
	public static JsonParser getJsonParser(String url, Map params) {
		return JsonRequestHandler.execute(url, params, false, null);
	}

	public static JsonParser getJsonParser(String url, Map params, RequestConfig config) {
		return JsonRequestHandler.execute(url, params, false, config);
	}

	/**
	 * Stream and byte answers are handled by ServiceRequestHandler, not by JsonRequestHandler.
	 */
	public static InputStream openStream(String url, Map params, RequestConfig config) {
		return ServiceRequestHandler.openStream(url, params, config);
	}

	public static byte[] fetchBytes(String url, Map params, RequestConfig config) {
		return ServiceRequestHandler.fetchBytes(url, params, config);
	}

	public static byte[] fetchBytesWithListener(String url, Map params, RequestConfig config,
			ResponseListener listener) {
		return ServiceRequestHandler.fetchBytesWithListener(url, params, config, listener);
	}
}
