/*
 * Records the progress of one sync in a JSON file. The constructor loads whatever steps an earlier
 * run saved. Each setter marks one step and rewrites the whole file at once, and the getters let
 * the caller skip the steps already done. The steps run as client delta, upload, job submission
 * and acknowledgement, and setSyncFailed steps back one. cleanupRecoveryInfo removes the file's
 * directory once the sync is over.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The steps of a sync done so far (client delta made, uploaded, sync job submitted, upload
 * acknowledged), kept in a file so that a sync cut short resumes after its last step.
 */
class SyncProcessRecoveryInfo {

	private final File file;
	private String clientDeltaPath;
	private boolean uploadDone;
	private String uploadId;
	private String syncJobId;
	private boolean acknowledgedUpload;

	/** The steps that the file holds; none when there is no file or it cannot be read. */
	SyncProcessRecoveryInfo(File file) {
		this.file = file;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				// A read failure throws before any field is set, so the sync then starts from its
				// first step.
				JsonNode steps = JsonUtil.readNode(JsonUtil.createParser(in));
				// path() yields a missing node for an absent key, whose text is null and whose
				// boolean is false, so a member the file lacks reads as that step not yet done.
				clientDeltaPath = steps.path("clientDeltaPath").getTextValue();
				uploadDone = steps.path("uploadDone").asBoolean();
				uploadId = steps.path("uploadId").getTextValue();
				syncJobId = steps.path("syncJobId").getTextValue();
				acknowledgedUpload = steps.path("acknowledgedUpload").asBoolean();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void save() {
		// Creates the directory first, so the first save also works in a location that does not
		// exist yet.
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			JsonGenerator json = JsonUtil.createGenerator(out);
			json.writeStartObject();
			// A null path or id is written as JSON null and reads back as null, so an unset step
			// survives the round trip.
			json.writeStringField("clientDeltaPath", clientDeltaPath);
			json.writeBooleanField("uploadDone", uploadDone);
			json.writeStringField("uploadId", uploadId);
			json.writeStringField("syncJobId", syncJobId);
			json.writeBooleanField("acknowledgedUpload", acknowledgedUpload);
			json.writeEndObject();
			json.close();
		} catch (IOException e) {
			// the sync goes on, but cannot be resumed
			e.printStackTrace();
		}
	}

	boolean createdClientDelta() {
		return clientDeltaPath != null;
	}

	void setCreatedClientDelta(String path) {
		clientDeltaPath = path;
		// Each step is saved as soon as it is set, so a run stopped right after it resumes past
		// it.
		save();
	}

	String getClientDeltaPath() {
		return clientDeltaPath;
	}

	boolean uploadClientDeltaDone() {
		return uploadDone;
	}

	void setUploadClientDeltaDone(String uploadId) {
		uploadDone = true;
		this.uploadId = uploadId;
		save();
	}

	String getUploadId() {
		return uploadId;
	}

	/** Whether the sync job was submitted. */
	boolean syncJobSubmitted() {
		return syncJobId != null;
	}

	void setSyncJobSubmitted(String jobId) {
		syncJobId = jobId;
		save();
	}

	/** The id of the submitted sync job. */
	String getSyncJobId() {
		return syncJobId;
	}

	/** The job failed: a resumed sync submits a new one with the same upload. */
	void setSyncFailed() {
		syncJobId = null;
		save();
	}

	boolean acknowledgedUpload() {
		return acknowledgedUpload;
	}

	void setAcknowledgedUpload() {
		acknowledgedUpload = true;
		save();
	}

	/** Deletes the file and the other files of its directory, the directory, and its parent when empty. */
	void cleanupRecoveryInfo() {
		File dir = file.getParentFile();
		// listFiles gives null for a missing or unreadable directory, and the deletion loop is
		// then skipped.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		dir.delete();
		// The parent is removed only when removing this directory left it with no entries.
		String[] rest = dir.getParentFile().list();
		if (rest != null && rest.length == 0)
			dir.getParentFile().delete();
	}
}
