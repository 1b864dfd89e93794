/*
 * Fetches a job's status JSON and reads it into a GeodatabaseStatusInfo. The static helpers are
 * shared: submitted takes the job id from a submission answer for the submit tasks, and fetch
 * reads a status for the registration task. execute combines them by taking the job id from its
 * own URL with jobId, fetching, and filling in the update URL when the answer has none.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

import java.io.IOException;
import java.util.Collections;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Asks a geodatabase job on a feature service (its URL, {service}/jobs/{id}) for its status.
 */
public class StatusRequest {

	private final String statusUrl;
	private final UserCredentials credentials;

	public StatusRequest(String statusUrl, UserCredentials credentials) {
		this.statusUrl = statusUrl;
		this.credentials = credentials;
	}

	/** The job's status, with its id and URL; a failed request gives the status of its exception. */
	public GeodatabaseStatusInfo execute() {
		try {
			GeodatabaseStatusInfo status = fetch(statusUrl, credentials, jobId(statusUrl));
			// When the status JSON names no update URL, the status URL itself is set, so the
			// returned status carries a URL to fetch it again from.
			if (status.getUpdateUrl() == null)
				status.setUpdateUrl(statusUrl);
			return status;
		} catch (Exception e) {
			// Every failure, including one from parsing, comes back as a status holding the
			// exception instead of being thrown.
			return new GeodatabaseStatusInfo(e);
		}
	}

	/**
	 * The status JSON at the URL. An error in it is read as the job's error (it is not thrown) so
	 * that the job counts as failed.
	 */
	static GeodatabaseStatusInfo fetch(String url, UserCredentials credentials, String jobId) throws IOException {
		// f=json asks the service for JSON rather than HTML. The RequestConfig pairs the URL with
		// the caller's credentials.
		byte[] json = ServiceRequestHandler.fetchBytes(url, Collections.singletonMap("f", "json"),
				RequestConfig.create(url, credentials));
		JsonParser parser = JsonUtil.createParser(json);
		try {
			GeodatabaseStatusInfo status = GeodatabaseStatusInfo.fromJson(parser, jobId);
			// fromJson returns null when the body is not a JSON object. That case becomes an
			// EsriServiceException, unlike an error inside the object.
			if (status == null)
				throw new EsriServiceException("The job status at " + url + " is no JSON object");
			return status;
		} finally {
			// The parser is closed in finally, so it is released whether reading succeeds or
			// throws.
			parser.close();
		}
	}

	/** The id at the end of a job URL ({service}/jobs/{id}); null when there is none. */
	static String jobId(String url) {
		// lastIndexOf makes the last "/jobs/" segment count. A null URL or one without "/jobs/"
		// gives -1 and so null.
		int jobs = url == null ? -1 : url.lastIndexOf("/jobs/");
		// For "{service}/jobs/ab12/status?x=1", the text after "/jobs/" is "ab12/status?x=1", and
		// the regex cuts from the first "/" or "?", leaving "ab12". A URL ending in "/jobs/" gives
		// "".
		return jobs < 0 ? null : url.substring(jobs + "/jobs/".length()).replaceAll("[/?].*", "");
	}

	/** The job id of the answer to a job submission, {"statusUrl": "{service}/jobs/{id}"}. */
	static String submitted(JsonParser answer) throws IOException {
		try {
			JsonNode json = JsonUtil.readNode(answer);
			// getTextValue is null when statusUrl is missing or not text, and jobId(null) returns
			// null.
			String id = jobId(json.path("statusUrl").getTextValue());
			// The empty case covers a statusUrl that ends right after "/jobs/".
			if (id == null || id.isEmpty())
				throw new EsriServiceException("The service answered without a job: " + json);
			return id;
		} finally {
			// The answer parser is closed here, so callers pass it in and must not read from it
			// afterwards.
			answer.close();
		}
	}
}
