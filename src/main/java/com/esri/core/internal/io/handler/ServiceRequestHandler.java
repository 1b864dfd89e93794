package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Executes HTTP requests against services and returns their content.
 */
public class ServiceRequestHandler extends EsriRequestBase {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Opens a stream to the url using a range.
	 *
	 * @param url
	 *          Request url.
	 * @param params
	 *          Request parameters.
	 * @param range the position in the stream at which to begin reading
	 * @param trial the attempt count, incremented when the request is redirected
	 * @param config the request configuration
	 * @param listener response listener for intercepting HTTP responses
	 * @return Response as an InputStream if any.
	 */
	private static InputStream executeStream(String url, Map params, long range, int trial, RequestConfig config,
			ResponseListener listener) {
		HttpUriRequest request = null;
		HttpUriRequest retryRequest = null;
		InputStream result = null;
		String preparedUrl = prepareUrl(url, config);
		try {
			UserCredentials.AuthenticationType authType = null;

			// set the auth type based on the credentials passed in if any
			if (config != null && config.credentials != null)
				authType = config.credentials.getAuthenticationType();

			// check the auth type and set the matching request params
			if (authType == UserCredentials.AuthenticationType.TOKEN) {
				// A token already present in the URL takes precedence, and no second one is added.
				if (!url.contains("token=")) {
					String token = fetchToken(config);
					if (token != null) {
						if (params == null)
							params = new HashMap();
						params.put("token", token);
					}
				}
			} else if (authType == UserCredentials.AuthenticationType.HTTP) {
				// config is non-null here, because authType is only set when config.credentials
				// exists.
				authenticateHttp(url, config.credentials);
			}

			request = EsriRequestBase.createRequest(preparedUrl, params, createRequestConfig(config), false);
			request.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);

			// set header for range bytes
			if (range > -1) {
				// The range is open-ended, e.g. 500 gives "bytes=500-", which reads from byte 500
				// to the end. A range of -1 (openStream) sends no header.
				request.addHeader("Range", "bytes=" + range + "-");
			}

			// execute the request
			HttpResponse response = httpClient.execute(request);
			checkResponse(response);
			HttpEntity entity = response.getEntity();

			InputStream stream = entity.getContent();

			// Most likely an error. Check the content to make sure we can
			// return an image, and if not, determine if we should attempt to retry
			// the request using the token helper (if we're using one), or
			// throw an exception
			if (params != null && params.containsKey("f")
					&& ((String) params.get("f")).equals("image") && entity.getContentType() != null
					&& !entity.getContentType().getValue().equals("")
					&& entity.getContentType().getValue().contains("text")) {
				// An image was requested but text came back, so the body is read and parsed as a
				// service error. A parse failure leaves error null, and the body is returned whole.
				EsriServiceException error = null;
				JsonParser jsonParser = null;
				try {
					stream = new ByteArrayInputStream(EntityUtils.toByteArray(entity));
					jsonParser = JsonUtil.createParser(stream);
					jsonParser.nextToken();
					error = EsriServiceException.fromJson(jsonParser);
				} catch (JsonParseException e) {

				} finally {
					if (jsonParser != null)
						jsonParser.close();
				}
				stream.reset();
				if (error != null) {
					if (isTokenRetryAllowed(config)) {
						// The first request is aborted before the retry to release its connection.
						request.abort();
						request = null;

						// Interruption is honoured before the token refresh.
						if (Thread.currentThread().isInterrupted())
							throw new InterruptedIOException();
						refreshToken(config, 1);
						// params is non-null here, because this branch requires it to contain "f".
						params.put("token", fetchToken(config));
						retryRequest = EsriRequestBase.createRequest(preparedUrl, params, createRequestConfig(config), false);
						response = httpClient.execute(retryRequest);
						checkResponse(response);
						entity = response.getEntity();
						// A true result from the listener means it handled the retry response, and
						// no stream is returned.
						if (listener != null && listener.onResponseInterception(response)) {
							return null;
						}
						// Unlike the first check, an empty content type also counts as failure
						// here.
						if (params.containsKey("f") && ((String) params.get("f")).equals("image")
								&& entity.getContentType() != null
								&& (entity.getContentType().getValue().equals("")
								|| entity.getContentType().getValue().contains("text"))) {
							// we retried and still got an error
							throw new EsriServiceException("Requested an image but received content type text. "
									+ "Either the token used to access this server has expired or " + "the parameters of this " + "request are invalid.");
						}
						stream = entity.getContent();
						return stream;
					} else {
						throw new EsriServiceException("Requested an image but received content type text. "
								+ "Either the token used to access this server has expired or " + "the parameters of this "
								+ "request are invalid.");
					}
				}
			} else if (params != null && params.containsKey("f")
					&& ((String) params.get("f")).equals("json")
					&& (params.get("jsonStream") == null || entity.getContentLength() < 1024)
					&& entity.getContentType() != null
					&& entity.getContentType().getValue().startsWith("text")) {
				// Buffered fully so the JSON can be inspected and still returned. With
				// "jsonStream" set, only bodies reported under 1024 bytes are buffered. An unknown
				// length of -1 also qualifies.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int b;
				while ((b = stream.read()) != -1) {
					baos.write(b);
				}
				baos.flush();
				byte[] bytes = baos.toByteArray();
				String json = new String(bytes);
				ByteArrayInputStream copy = new ByteArrayInputStream(bytes);
				try {
					JsonParser jsonParser = JsonUtil.factory.createJsonParser(new ByteArrayInputStream(bytes));
					jsonParser.nextToken();
					EsriSecurityException[] se = new EsriSecurityException[1];
					// A non-null URL means follow it, with the trial count incremented. se[0] set
					// means a security error. Otherwise the buffered copy is returned.
					url = EsriRequestBase.handleJsonResponse(json, jsonParser, preparedUrl, se, trial, config);
					if (url != null) {
						request.abort();
						return executeStream(url, params, range, trial + 1, config, listener);
					} else if (se[0] != null) {
						throw se[0];
					}
					// The copy is unread, so the caller gets the body from its first byte.
					stream = copy;
				} catch (JsonParseException e) {
					// Text that is not JSON passes through unchanged.
					stream = copy;
				}
			}
			// The listener gets the last say. True returns null instead of the stream.
			if (listener != null && listener.onResponseInterception(response)) {
				return null;
			}
			result = stream;

		} catch (Exception e) {
			// Both requests are aborted on any failure to release their connections.
			if (request != null)
				request.abort();
			if (retryRequest != null)
				retryRequest.abort();

			if (e instanceof HttpResponseException) {
				HttpResponseException ioe = (HttpResponseException) e;
				// Messages containing "Unauthorized" become EsriSecurityException code INVALID_CREDENTIALS.
				if (ioe.getMessage().contains("Unauthorized")) {
					throw sneakyThrow(new EsriSecurityException(INVALID_CREDENTIALS, "Invalid or missing user credentials", e));
				} else {
					throw sneakyThrow(e);
				}
			} else if (e instanceof EsriServiceException) {
				EsriServiceException error = (EsriServiceException) e;
				// Service errors saying "Unauthorized" or carrying code 401 map to the same
				// security error.
				if (error.getMessage().trim().contains("Unauthorized") || error.getCode() == 401) {
					throw sneakyThrow(new EsriSecurityException(INVALID_CREDENTIALS, "Invalid or missing user credentials", e));
				} else {
					throw sneakyThrow(e);
				}
			} else {
				throw sneakyThrow(e);
			}
		}

		// The stream stays open; reading and closing it is left to the caller.
		return result;
	}

	/**
	 * Opens a stream to the url using a range.
	 *
	 * @param url
	 *          Request url.
	 * @param params
	 *          Request parameters.
	 * @param range the position in the stream at which to begin reading
	 * @param config the request configuration
	 * @param listener response listener for intercepting HTTP responses
	 * @return Response as an InputStream if any.
	 */
	public static InputStream openRangeStream(String url, Map params, long range, RequestConfig config,
			ResponseListener listener) {
		// Trial counting starts at 1.
		return executeStream(url, params, range, 1, config, listener);

	}

	/**
	 * Fetch the bytes from the url.
	 *
	 * @param url
	 *          URL source to fetch.
	 * @param params
	 *          Request parameters.
	 * @return byte[]
	 */
	public static byte[] fetchBytes(String url, Map params) {
		return fetchBytes(url, params, null);
	}

	/**
	 * Fetch byte[] from URL.
	 *
	 * @param url
	 *          URL to fetch.
	 * @param params
	 *          Request parameters.
	 * @param config the request configuration
	 * @return Fetched array of bytes.
	 */
	public static byte[] fetchBytes(String url, Map params, RequestConfig config) {
		return fetchBytesWithListener(url, params, config, null);
	}

	/**
	 * Fetch bytes from URL with response listener.
	 *
	 * @param url
	 *          URL to fetch bytes.
	 * @param params
	 *          Request parameters.
	 * @param config the request configuration
	 * @param listener response listener that can intercept an HTTP response
	 * @return byte[]
	 */
	public static byte[] fetchBytesWithListener(String url, Map params, RequestConfig config,
			ResponseListener listener) {
		String preparedUrl = prepareUrl(url, config);
		HttpUriRequest request = null;
		HttpEntity entity = null;
		byte[] bytes = null;
		HttpUriRequest retryRequest = null;
		try {
			UserCredentials.AuthenticationType authType = null;

			// set the auth type based on the credentials passed in if any
			if (config != null && config.credentials != null)
				authType = config.credentials.getAuthenticationType();

			// check the auth type and set the matching request params
			if (authType == UserCredentials.AuthenticationType.TOKEN) {
				// Unlike executeStream, the token is added even when the URL already carries one.
				String token = fetchToken(config);
				if (token != null) {
					if (params == null)
						params = new HashMap();
					params.put("token", token);
				}
			} else if (authType == UserCredentials.AuthenticationType.HTTP) {
				authenticateHttp(url, config.credentials);
			}

			request = EsriRequestBase.createRequest(preparedUrl, params, createRequestConfig(config), false);
			request.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.TRUE);
			HttpResponse response = httpClient.execute(request);
			checkResponse(response);
			entity = response.getEntity();
			// The whole body is read first, so an error can be parsed from the bytes.
			bytes = EntityUtils.toByteArray(entity);
			// Most likely an error. Check the content to make sure we can
			// return an image, and if not, determine if we should attempt to retry
			// the request using the token helper (if we're using one), or
			// throw an exception
			if (params != null && params.containsKey("f")
					&& ((String) params.get("f")).equals("image") && entity.getContentType() != null
					&& !entity.getContentType().getValue().equals("")
					&& entity.getContentType().getValue().contains("text")) {
				EsriServiceException error = null;
				JsonParser jsonParser = null;
				try {
					jsonParser = JsonUtil.createParser(bytes);
					jsonParser.nextToken();
					error = EsriServiceException.fromJson(jsonParser);
				} catch (JsonParseException e) {

				} finally {
					if (jsonParser != null)
						jsonParser.close();
				}
				if (error != null) {
					if (isTokenRetryAllowed(config)) {
						request.abort();
						request = null;
						// The retry request starts cleared, so the catch block only aborts a retry
						// made on this pass.
						retryRequest = null;

						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedIOException();
						}

						refreshToken(config, 1);
						params.put("token", fetchToken(config));
						retryRequest = EsriRequestBase.createRequest(preparedUrl, params, createRequestConfig(config), false);
						HttpResponse retryResponse = httpClient.execute(retryRequest);
						checkResponse(retryResponse);
						HttpEntity retryEntity = retryResponse.getEntity();
						if (params.containsKey("f") && ((String) params.get("f")).equals("image")
								&& retryEntity.getContentType() != null
								&& (retryEntity.getContentType().getValue().equals("")
								|| retryEntity.getContentType().getValue().contains("text"))) {
							// we retried and still got an error
							throw new EsriServiceException("Requested an image but received content type text. "
									+ "Either the token used to access this server has expired or "
									+ "the parameters of this " + "request are invalid.");
						}
						// Swapping the entity makes the finally block release the retry response.
						entity = retryEntity;

						if (listener != null && listener.onResponseInterception(retryResponse)) {
							return null;
						}
						bytes = EntityUtils.toByteArray(retryEntity);
						return bytes;
					} else {
						throw new EsriServiceException("Requested an image but received content type text. "
								+ "Either the token used to access this server has expired or "
								+ "the parameters of this " + "request are invalid.");
					}
				}
			}
			// True from the listener discards the bytes and returns null.
			if (listener != null && listener.onResponseInterception(response)) {
				return null;
			}
		} catch (Exception e) {
			if (request != null) {
				request.abort();
			}
			if (retryRequest != null) {
				retryRequest.abort();
			}
			if (e instanceof HttpResponseException) {
				HttpResponseException ioe = (HttpResponseException) e;
				if (ioe.getMessage().contains("Unauthorized")) {

					throw sneakyThrow(new EsriSecurityException(INVALID_CREDENTIALS, "Invalid or missing user credentials", e));

				} else {
					throw sneakyThrow(e);
				}
			} else if (e instanceof EsriServiceException) {
				EsriServiceException error = (EsriServiceException) e;
				if (error.getMessage().trim().contains("Unauthorized") || error.getCode() == 401) {
					throw sneakyThrow(new EsriSecurityException(INVALID_CREDENTIALS, "Invalid or missing user credentials", e));
				} else if (error.getCode() == 302 || error.getCode() == 301) {
					// the message holds the redirect location
					int i = error.getMessage().indexOf(':');
					URI uri;
					try {
						uri = new URI(error.getMessage().substring(0, i), error.getMessage().substring(i + 1), null);
						bytes = fetchBytes(uri.toString(), params, config);
					} catch (Exception e1) {
						throw sneakyThrow(e1);
					}
				} else {
					throw sneakyThrow(e);
				}
			} else {
				throw sneakyThrow(e);
			}
		} finally {
			// release the http entity
			if (entity != null) {
				try {
					// The entity is released in every case. A SocketException is only printed, so
					// the fetched bytes are still returned. Other I/O errors are rethrown.
					entity.consumeContent();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					throw sneakyThrow(e);
				}
			}
		}
		return bytes;
	}

	/**
	 * Opens a stream to the url.
	 *
	 * @param url
	 *          The URL to open
	 * @param params
	 *          Request parameters.
	 * @param config the request configuration
	 * @return Response as an InputStream if any.
	 */
	public static InputStream openStream(String url, Map params, RequestConfig config) {
		return executeStream(url, params, -1, 1, config, null);
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast has no effect at runtime, so checked exceptions pass through
		// undeclared. This method never returns. The return type lets callers write "throw
		// sneakyThrow(e)" so the branch visibly ends.
		throw (T) thrown;
	}
}
