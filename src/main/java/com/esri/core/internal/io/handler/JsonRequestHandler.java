/*
 * Every public entry point funnels into one private request method. It copies the parameters, adds
 * f and the credentials' token, builds a GET, form POST or multipart POST, and sends it through
 * the shared httpClient. It then reads the whole body as a UTF-8 string. The body is parsed once
 * for an error check that can ask for another URL or set an error; otherwise a second parser over
 * the same text is returned. Retries, whether the check asks for one or a 3xx status causes it,
 * call request again with trial raised by one and the caller's original parameters.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 * Requests that services answer with JSON. The handlers ask for JSON (f=json) unless told
 * otherwise, add the token of the credentials, follow moved resources, turn an error answer into
 * an EsriServiceException (EsriSecurityException for credentials) and give a parser that stands on
 * the first token of the answer.
 */
public class JsonRequestHandler extends EsriRequestBase {

	private static final long serialVersionUID = 1L;

	/** A GET, or a POST form when the URL would grow too long. */
	public static JsonParser sendRequest(String url, Map params, RequestConfig config) {
		return execute(url, params, false, config);
	}

	/** A multipart POST with the file as its part; trial counts the attempts, starting at 1. */
	public static JsonParser sendRequest(String url, MultipartParams multipart, int trial, RequestConfig config) {
		return request(url, null, multipart, true, trial, config);
	}

	public static JsonParser getParser(String url, Map params, RequestConfig config) {
		return sendRequest(url, params, config);
	}

	/**
	 * No config means no credentials, so no token is added and no HTTP sign-in is made.
	 */
	public static JsonParser openParser(String url, Map params) {
		return sendRequest(url, params, null);
	}

	static JsonParser execute(String url, Map params, boolean post, RequestConfig config) {
		return request(url, params, null, post, 1, config);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	private static JsonParser request(String url, Map params, MultipartParams multipart, boolean post, int trial,
			RequestConfig config) {
		// A copy, so adding f and token never changes the caller's map; a caller's own f, such as
		// pjson, is kept.
		Map query = params == null ? new LinkedHashMap() : new LinkedHashMap(params);
		if (query.get("f") == null)
			query.put("f", "json");
		String preparedUrl = prepareUrl(url, config);
		UserCredentials credentials = config == null ? null : config.credentials;
		HttpUriRequest request = null;
		try {
			// A token is added only when the prepared URL does not already carry token= in it.
			if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN
					&& !preparedUrl.contains("token="))
				query.put("token", fetchToken(config));
			else if (credentials != null && credentials.getAuthenticationType() == UserCredentials.AuthenticationType.HTTP)
				authenticateHttp(preparedUrl, credentials);
			if (multipart == null) {
				request = createRequest(preparedUrl, query, createRequestConfig(config), post);
			} else {
				HttpRequestBase form = multipart.createRequest(preparedUrl, query);
				form.setParams(createRequestConfig(config));
				request = form;
			}
			HttpResponse response = httpClient.execute(request);
			checkResponse(response);
			String json = EntityUtils.toString(response.getEntity(), "UTF-8");
			JsonParser parser = JsonUtil.createParser(json);
			parser.nextToken();
			// A one-slot holder that handleJsonResponse may fill; it is thrown only when no retry
			// URL came back, so a retry wins over the error.
			EsriSecurityException[] error = new EsriSecurityException[1];
			String again = handleJsonResponse(json, parser, preparedUrl, error, trial, config);
			if (again != null)
				return request(again, params, multipart, post, trial + 1, config);
			if (error[0] != null)
				throw error[0];
			// The first parser went to the error check, so a new one over the same text is made,
			// to return one standing on the first token.
			parser = JsonUtil.createParser(json);
			parser.nextToken();
			return parser;
		} catch (Exception e) {
			// Errors thrown inside the try, the one from the holder included, end here; the failed
			// request is aborted before anything else.
			if (request != null)
				request.abort();
			int code = e instanceof EsriServiceException ? ((EsriServiceException) e).getCode() : 0;
			// Only a service exception carries a status code; any other gives 0 and is never
			// followed. The message is taken as the new location and resolved against the prepared
			// URL, so a relative path keeps that URL's host.
			if (code >= 300 && code < 400 && trial < MAX_TRIALS) {
				try {
					return request(new URL(new URL(preparedUrl), e.getMessage()).toString(), params, multipart, post,
							trial + 1, config);
				} catch (Exception moved) {
					throw rethrow(moved);
				}
			}
			if (e instanceof HttpResponseException && e.getMessage().contains("Unauthorized"))
				throw new EsriSecurityException(INVALID_CREDENTIALS, "Invalid or missing user credentials", e);
			throw rethrow(e);
		}
	}
}
