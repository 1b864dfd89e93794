/*
 * Pairs a job with the outputs fetched for it; both are kept as given and handed back by the
 * getters without copies.
 */
package com.esri.core.tasks.ags.geoprocessing;

/** A finished job with the output parameters fetched for it. */
public class GPJobResults {

	private final GPJobResource jobResource;
	private final GPParameter[] outputParameters;

	public GPJobResults(GPJobResource jobResource, GPParameter[] outputParameters) {
		this.jobResource = jobResource;
		this.outputParameters = outputParameters;
	}

	public GPJobResource getJobResource() {
		return jobResource;
	}

	public GPParameter[] getOutputParameters() {
		return outputParameters;
	}
}
