/*
 * Runs the shared submit logic with waitForResult false, so it returns as soon as the job is
 * submitted unless the parameters turn polling on.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.io.UserCredentials;

/** Submits a job, and polls it to its end when the parameters ask for it. */
class GPSubmitJobAndPollTask extends GPSubmitJobAndPollTaskCore {

	private static final long serialVersionUID = 1L;

	GPSubmitJobAndPollTask(GPTaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public GPJobResource execute() {
		return execInternal(false);
	}
}
