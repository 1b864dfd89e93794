/*
 * Fetches a geoprocessing service's description and fills the fields from the JSON answer; the
 * fields have no setters, so fromUrl is where they get their values. A task URL is cut back to the
 * service URL first, so the same call works from a task's address.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;

/** A geoprocessing service: its tasks, how they run and the map service drawing their results. */
public class GPServiceInfo {

	/**
	 * These fields are set only in fromUrl.
	 */
	private String serviceDescription;
	private String[] tasks;
	private GPTaskInfo.ExecutionType executionType;
	private String resultMapServerName;
	private double currentVersion;

	/** The service of the URL, which may be the service's or one of its tasks' (…/GPServer/<task>). */
	public static GPServiceInfo fromUrl(String url, UserCredentials credentials) throws JsonParseException {
		// The first "/GPServer" counts, so ".../rest/services/Tools/GPServer/Buffer" becomes
		// ".../rest/services/Tools/GPServer"; a URL without it is used whole.
		int server = url.indexOf("/GPServer");
		String serviceUrl = server < 0 ? url : url.substring(0, server + "/GPServer".length());
		JsonNode json;
		try {
			json = JsonUtil.readNode(RequestHandler.getJsonParser(serviceUrl, (Map) null,
					RequestConfig.create(serviceUrl, credentials)));
		} catch (JsonParseException e) {
			// JsonParseException is itself an IOException, so it must be caught first; it then
			// reaches the caller as declared instead of being wrapped below.
			throw e;
		} catch (IOException e) {
			// Any other I/O failure leaves as EsriServiceException, with the original as its
			// cause.
			throw (EsriServiceException) new EsriServiceException(e.getMessage()).initCause(e);
		}
		GPServiceInfo info = new GPServiceInfo();
		info.serviceDescription = json.path("serviceDescription").getTextValue();
		// A missing tasks member gives an empty array.
		info.tasks = new String[json.path("tasks").size()];
		for (int i = 0; i < info.tasks.length; i++)
			info.tasks[i] = json.path("tasks").get(i).asText();
		String executionType = json.path("executionType").getTextValue();
		// A missing executionType stays null and is not passed to fromString.
		info.executionType = executionType == null ? null : GPTaskInfo.ExecutionType.fromString(executionType);
		info.resultMapServerName = json.path("resultMapServerName").getTextValue();
		// A missing currentVersion reads as 0.0.
		info.currentVersion = json.path("currentVersion").asDouble();
		return info;
	}

	public String getServiceDescription() {
		return serviceDescription;
	}

	public String[] getTasks() {
		return tasks;
	}

	public GPTaskInfo.ExecutionType getExecutionType() {
		return executionType;
	}

	public String getResultMapServerName() {
		return resultMapServerName;
	}

	public double getCurrentVersion() {
		return currentVersion;
	}
}
