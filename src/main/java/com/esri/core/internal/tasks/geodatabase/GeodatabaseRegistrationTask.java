/*
 * Holds a result URL and credentials and reads that URL once through StatusRequest.fetch into a
 * GeodatabaseStatusInfo. Errors never leave fetchStatus; they come back inside the status.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

/**
 * Reads the result of a completed registration job: the new replica's id, name and server
 * generations.
 */
public class GeodatabaseRegistrationTask {

	private final String resultUrl;
	private final UserCredentials credentials;

	public GeodatabaseRegistrationTask(String resultUrl, UserCredentials credentials) {
		this.resultUrl = resultUrl;
		this.credentials = credentials;
	}

	/** The replica's description; a failed request gives the status of its exception. */
	public GeodatabaseStatusInfo fetchStatus() {
		try {
			// Fetched with a null job id, unlike StatusRequest.execute, which takes its job id
			// from its own URL.
			return StatusRequest.fetch(resultUrl, credentials, null);
		} catch (Exception e) {
			return new GeodatabaseStatusInfo(e);
		}
	}
}
