package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Client connection to a geoprocessing web service.
 */
public class Geoprocessor {

	private String url;
	private UserCredentials credentials;
	private SpatialReference outSR;
	private SpatialReference processSR;

	/**
	 * Creates Geoprocessor object with the given geoprocessing service endpoint
	 * URL.
	 */
	public Geoprocessor(String url) {
		this.url = url;
	}

	/**
	 * Creates Geoprocessor object with the given geoprocessing service endpoint
	 * URL and a copy of the given user credentials.
	 */
	public Geoprocessor(String url, UserCredentials usercredentials) {
		this.url = url;
		// A null credential stays null, and requests then go out without credentials.
		this.credentials = usercredentials == null?null:usercredentials.getCopy();
	}

	private GPParameter getResult(String jobID,
			String outParamName, boolean image) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		// Image results send no returnType, while data results send returnType=data.
		if (!image) {
			parameters.put("returnType", "data");
		}

		// outSR is sent only when set with a non-negative ID. processSR is never sent when
		// fetching results.
		if (outSR != null && outSR.getID() >= 0)
			parameters.put("outSR", String.valueOf(outSR.getID()));

		// The job ID and parameter name are inserted as given. For example, url ".../Tool", job
		// "j1" and param "Out" give ".../Tool/jobs/j1/results/Out".
		String resultUrl = url + "/jobs/" + jobID + "/results/"
				+ outParamName;
		JsonParser jp = RequestHandler.getJsonParser(resultUrl, parameters,
				RequestConfig.create(url, credentials));

		return GPParameter.createFromJson(jp);
	}

	/**
	 * Check the status of the submitted asynchronous job.
	 * 
	 * @param jobID
	 *            An ID string of the job to check.
	 */
	public GPJobResource checkJobStatus(String jobID) {
		// This is a single status request with no polling.
		GPJobStatusTask task = new GPJobStatusTask(new GPJobStatusParameters(jobID),
				url, credentials);
		return task.execute();
	}

	/**
	 * Submits the parameters to the geoprocessing service and synchronously
	 * retrieves the results of the execute task.
	 * 
	 * @param params
	 *            List of {@link GPParameter}.
	 * @throws IOException
	 */
	public GPResultResource execute(List<? extends GPParameter> params)
			throws IOException {
		// The current outSR and processSR are read at call time, so setting them later does not
		// affect this call.
		GPTaskParameters gpParameters = new GPTaskParameters(params);
		gpParameters.setOutSR(this.getOutSR());
		gpParameters.setProcessSR(this.getProcessSR());

		GPExecuteTask task = new GPExecuteTask(gpParameters, url,
				credentials);
		return task.executeInternal();
	}

	/**
	 * Gets the output spatial reference as set by the client.
	 * 
	 * @return The spatial reference as {@link SpatialReference}.
	 */
	public SpatialReference getOutSR() {
		return outSR;
	}

	/**
	 * Gets the processing spatial reference as set by the client.
	 * 
	 * @return The spatial reference as {@link SpatialReference}.
	 */
	public SpatialReference getProcessSR() {
		return processSR;
	}

	public GPParameter getResultData(String jobID, String outputParamName) throws IOException {
	        return getResult(jobID, outputParamName, false);
	}

	public GPParameter getResultImage(String jobID, String outputParamName) throws IOException {
		return getResult(jobID, outputParamName, true);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Sets the output spatial reference.
	 * 
	 * @param outSR
	 *            The output spatial reference represented as a
	 *            {@link SpatialReference} object.
	 */
	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}
	/**
	 * Sets the processing spatial reference.
	 * 
	 * @param processSR
	 *            The processing spatial reference represented as a
	 *            {@link SpatialReference} object.
	 */
	public void setProcessSR(SpatialReference processSR) {
		this.processSR = processSR;
	}	

	/**
	 * Only later calls use the new URL. The credentials are kept unchanged.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Submits the parameters to the geoprocessing service to be executed
	 * asynchronously, without polling for completion.
	 * 
	 * @param params
	 *            List of {@link GPParameter}.
	 */
	public GPJobResource submitJob(List<? extends GPParameter> params)
	 {
		GPTaskParameters gpParameters = new GPTaskParameters(params);
		gpParameters.setOutSR(this.getOutSR());
		gpParameters.setProcessSR(this.getProcessSR());
		
		// With polling off, the call returns the job resource right after submission. Callers then
		// use checkJobStatus and getResultData or getResultImage.
		gpParameters.setPollForCompletion(false);

		GPSubmitJobAndPollTask task = new GPSubmitJobAndPollTask(gpParameters, url, credentials);
		return task.execute();
	}
}
