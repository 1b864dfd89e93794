/*
 * Runs offline-editing work against a feature service: it generates and downloads a local
 * geodatabase, registers an existing one, syncs edits both ways and unregisters. Each public async
 * method submits a Callable to the shared executor, and that Callable runs the internal steps in
 * order: submit a server job, poll its status, download the result, then apply it to the local
 * geodatabase. The instance shares the service URL, the credentials and a recovery root folder,
 * which is taken from the first geodatabase path it sees. Files in the recovery folders record job
 * status, parameters and sync progress, so a later call with equal parameters can resume instead
 * of starting again. Results and errors go to CallbackListener objects, and many steps report an
 * error and then carry on, so a listener can receive onError followed by onCallback.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.FeatureServiceInfoTask;
import com.esri.core.internal.tasks.ags.UploadParameters;
import com.esri.core.internal.tasks.ags.UploadResponse;
import com.esri.core.internal.tasks.ags.UploadTask;
import com.esri.core.internal.tasks.geodatabase.GenerateGeodatabaseTask;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseRegistrationTask;
import com.esri.core.internal.tasks.geodatabase.SyncGeodatabaseTask;
import com.esri.core.internal.tasks.geodatabase.UnregisterGeodatabaseTask;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerError;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFile.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The Geodatabase Synchronization Task provides functionality to perform
 * offline/online editing workflows when connected to a Feature Service.
 * <p>
 * This class can be used to perform the following operations:
 * <ul>
 * <li>Generate Geodatabase
 * <ul>
 * <li>Generate and download a local Geodatabase from an online Feature
 * Service using the generateGeodatabase method.</li>
 * </ul>
 * </li>
 * <li>Register Geodatabase
 * <ul>
 * <li>Register a local Geodatabase with an online Feature Service.</li>
 * </ul>
 * </li>
 * <li>Sync Geodatabase
 * <ul>
 * <li>Synchronize updates to a local Geodatabase with an online Feature
 * Service. Edit errors that occurred while syncing are reported per layer.</li>
 * <li>Unregister a local Geodatabase with an online Feature Service.</li>
 * </ul>
 * </li>
 * </ul>
 */
public class GeodatabaseSyncTask {

	/**
	 * Name of the file, inside a recovery folder, that holds the geodatabase path; both the
	 * generate and the sync recovery write it.
	 */
	private static final String GEODATABASE_PATH_RECOVERY_FILENAME = "GeodatbasePath";

	/**
	 * Name of the sync progress file handed to SyncProcessRecoveryInfo; when it is missing, the
	 * sync is treated as a fresh run and the path file is written.
	 */
	private static final String SYNC_PROCESS_RECOVERY_FILENAME = "SyncProcessRecoveryInfo";

	/**
	 * Holds the generate job's status JSON; if it exists, a generate call may reuse that job
	 * instead of submitting a new one.
	 */
	private static final String GEODATABASE_STATUS_RECOVERY_FILENAME = "GeodatabaseStatus";

	/**
	 * Holds the generate parameters as JSON, next to the status they produced.
	 */
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";

	/**
	 * Subfolder of the recovery root for generate requests; it holds one folder per
	 * parameters-and-URL hash.
	 */
	public static final String GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR = "GenerateGdbRequest";

	/**
	 * Subfolder of the recovery root for sync requests; it holds one folder per parameters hash.
	 */
	public static final String SYNC_GDB_REQUEST_RECOVERY_INFO_DIR = "SyncGdbRequest";

	// Feature Service REST URL
	String _serviceUrl;

	// Feature Service Credentials
	UserCredentials _credentials;

	/**
	 * Recovery root; it stays null until generateGeodatabase or syncGeodatabase sets it to the
	 * parent folder of its geodatabase, and later calls on this instance keep that first value.
	 */
	private String _recoveryDir;

	/**
	 * Construct a {@link GeodatabaseSyncTask} with a valid Sync Feature Service
	 * URL.
	 *
	 * @param url
	 *            Valid URL to a sync feature service
	 * @param credentials
	 *            Feature service credentials.
	 */
	public GeodatabaseSyncTask(String url, UserCredentials credentials) {
		// The URL is the base for every request, and its hash is part of the generate recovery
		// folder name.
		_serviceUrl = url;
		_credentials = credentials;
	}

	/**
	 * Deletes the direct children of a recovery folder, then the folder, then its parent if that
	 * is now empty; File.delete returns false instead of throwing, so a failed delete passes
	 * silently.
	 */
	final void cleanupRecoveryInfo(File recoveryDir) {

		if (recoveryDir != null && recoveryDir.exists()) {

			// An interrupted thread skips cleanup, which leaves the recovery files for a later
			// resume.
			if (!Thread.currentThread().isInterrupted()) {
				File recoveryInfoFiles[] = recoveryDir.listFiles();

				if (recoveryInfoFiles != null) {
					for (File f : recoveryInfoFiles) {
						f.delete();
					}
				}

				recoveryDir.delete();

				// The parent is the GenerateGdbRequest or SyncGdbRequest folder; it goes away when
				// its last request folder is removed.
				File parent = recoveryDir.getParentFile();
				if (parent.listFiles().length == 0) {
					parent.delete();
				}
			}
		}
	}

	/**
	 * Downloads the generated geodatabase next to the target path and renames it to that path; it
	 * returns the target path, or the downloaded file's path when the old file could not be
	 * replaced or the rename failed.
	 */
	final String downloadGeodatabase(String geodatabasePath, final String jobId, final GeodatabaseStatusCallback callback, CallbackListener<String> listener,
			ServerFile fileDownloader) {

		if (!Thread.currentThread().isInterrupted()) {
			try {
				File geodatabaseFile = new File(geodatabasePath);

				// Download progress is passed to the status callback, tagged with the generate job
				// id.
				if (callback != null) {
					fileDownloader.setProgressListener(new ProgressListener() {

						@Override
						public void reportProgress(String path, long progress, long total) {
							callback.statusUpdated(new GeodatabaseStatusInfo(progress, total, jobId));
						}
					});
				}

				// The download goes into the target's own folder, so the rename below stays within
				// one folder.
				fileDownloader.download(geodatabaseFile.getParentFile());

				// An existing file at the target is removed first; if that fails, the error is
				// reported and the result falls back to the downloaded file's path.
				if (geodatabaseFile.exists() && !geodatabaseFile.delete()) {
					geodatabasePath = fileDownloader.getPath();
					listener.onError(new RuntimeException("File " + geodatabaseFile.getPath() + " already exists and could not be deleted."));
				}

				File downloadedFile = new File(fileDownloader.getPath());
				// If the rename fails, the caller gets the downloaded file's path so the data can
				// still be found.
				if (!downloadedFile.renameTo(geodatabaseFile)) {
					if (listener != null) {
						geodatabasePath = fileDownloader.getPath();
						listener.onError(new RuntimeException("Failed to rename downloaded geodatabase file (" + fileDownloader.getPath() + ") to " + geodatabaseFile.getPath() + "."));
					}
				}

				// onCallback runs even after an onError above, carrying the path where the file
				// actually is.
				if (listener != null) {
					listener.onCallback(geodatabasePath);
				}

			} catch (IOException e) {
				if (listener != null) {
					listener.onError(e);
				}

			} catch (EsriSecurityException e) {
				if (listener != null) {
					listener.onError(e);
				}

			} catch (Exception e) {
				if (listener != null) {
					listener.onError(e);
				}
			}
		}

		// Unchanged from the argument when the thread was interrupted before any work.
		return geodatabasePath;
	}

	/**
	 * Finishes a sync job: it polls the given status until the job ends, acknowledges the upload
	 * once, then either downloads and applies the server delta or, for NO_EDITS, only advances the
	 * stored server generations; it returns the per-layer edit errors or null.
	 */
	final Map<Integer, GeodatabaseFeatureTableEditErrors> fetchAndSyncServerDelta(SyncGeodatabaseParameters parameters, GeodatabaseStatusInfo statusInfo,
			final GeodatabaseStatusCallback callback, CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> listener, Geodatabase geodatabase, final SyncProcessRecoveryInfo syncInfo)
			throws IOException {

		Map<Integer, GeodatabaseFeatureTableEditErrors> syncResults = null;

		// the status passed in supplies the job id for download progress updates
		final GeodatabaseStatusInfo startSyncStatus = statusInfo;

		// A status that is already COMPLETED, COMPLETED_WITH_ERRORS or FAILED is used as given;
		// any other status is polled.
		if (!GeodatabaseStatusInfo.Status.COMPLETED.equals(statusInfo.getStatus())
				&& !GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS.equals(statusInfo.getStatus()) && !GeodatabaseStatusInfo.Status.FAILED.equals(statusInfo.getStatus())) {

			PollingHelper<GeodatabaseStatusCallback, GeodatabaseStatusInfo> poller = new PollingHelper<GeodatabaseStatusCallback, GeodatabaseStatusInfo>();
			if (callback != null) {
				// Callbacks are attached only when a status callback exists, so with a null
				// callback the poller also gets no listener.
				poller.setCallbacks(callback, listener);
			}

			// The poller's result replaces statusInfo, so every check below sees the job's final
			// reported state.
			statusInfo = poller.poll(1000, statusInfo.getUpdateUrl(), _credentials, GeodatabaseStatusInfo.Status.PENDING, new GeodatabaseStatusPollHelper());

			// A failed job is reported, but the method goes on and the later steps run against
			// that failed status.
			if (!statusInfo.succeeded()) {
				if (listener != null) {
					listener.onError(statusInfo.getError().getThrowable());
				}
			}
		}

		// Sync parameters are read before acknowledging and read again after it, so the NO_EDITS
		// branch updates and stores the values that acknowledgeUpload left.
		SyncGeodatabaseParameters params = geodatabase.getSyncParameters();

		// The upload is acknowledged only when the recovery info does not already mark it, the job
		// completed (with or without errors), at least one direction uploads, and the thread is
		// not interrupted.
		if ((syncInfo == null || !syncInfo.acknowledgedUpload()) && (GeodatabaseStatusInfo.Status.COMPLETED.equals(statusInfo.getStatus()) || GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS
				.equals(statusInfo.getStatus())) && isNotDownloadOnly(parameters) && !Thread.currentThread().isInterrupted()) {
			try {
				if (geodatabase.hasLocalEdits()) {
					geodatabase.acknowledgeUpload(params);
					params = geodatabase.getSyncParameters();
				}

				// Recording this means a resumed sync does not acknowledge the same upload a
				// second time.
				if (syncInfo != null) {
					syncInfo.setAcknowledgedUpload();
				}

			} catch (RuntimeException e) {

				if (listener != null) {
					listener.onError(e);
				}

			}
		}

		if (!Thread.currentThread().isInterrupted()) {

			// Any response type other than NO_EDITS means there is a server delta to fetch from
			// the result URL.
			if (statusInfo.getResponseType() != GeodatabaseStatusInfo.ResponseType.NO_EDITS) {
				try {
					ServerFile fileDownloader = new ServerFile(statusInfo.getResultUrl());
					File fGeodatabase = new File(geodatabase.getPath());
					JsonParser jParser = null;
					File downloadFolder = fGeodatabase.getParentFile();

					try {
						// createTempFile reserves a unique name in the geodatabase folder, and the
						// delete and mkdir that follow turn that name into a folder.
						File serverDeltaFolder = File.createTempFile("server_delta", "geodatabase", downloadFolder);
						serverDeltaFolder.delete();
						serverDeltaFolder.mkdir();

						if (callback != null) {
							fileDownloader.setProgressListener(new ProgressListener() {

								@Override
								public void reportProgress(String path, long progress, long total) {
									callback.statusUpdated(new GeodatabaseStatusInfo(progress, total, (startSyncStatus != null ? startSyncStatus.getJobId() : null)));
								}
							});
						}

						// The delta file lands in the geodatabase's folder; syncServerDelta
						// applies it and returns edit-error JSON, which is grouped into the
						// per-layer map.
						File serverDeltaGdb = fileDownloader.download(downloadFolder);
						jParser = JsonUtil.createParser(geodatabase.syncServerDelta(serverDeltaGdb.getAbsolutePath()));
						syncResults = generateEditErrorsMap(jParser);

						// The delta file is removed only after it was applied and parsed; if
						// either step throws, this line is skipped.
						if (serverDeltaGdb.exists()) {
							serverDeltaGdb.delete();
						}

						// The listener gets the same map that the method returns.
						if (listener != null) {
							listener.onCallback(syncResults);
						}

					} catch (IOException e) {
						if (listener != null) {
							e.printStackTrace();
							listener.onError(e);
						}
					} catch (Exception e) {
						if (listener != null) {
							e.printStackTrace();
							listener.onError(e);
						}
					} finally {
						// Closing in finally frees the parser on both the success path and the
						// error path.
						if (jParser != null) {
							jParser.close();
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();

					if (listener != null) {
						listener.onError(e);
					}
				}
			} else {
				// With NO_EDITS there is nothing to download, so only the generations the server
				// reports are stored, and the next sync starts from them.
				try {
					// check its GEODATABASE or feature_layer
					if (SyncModel.GEODATABASE.equals(params.getSyncModel())) {
						// get and set single generation for all tables
						params.setGeodatabaseServerGen(statusInfo.getReplicaServerGen());
					} else {
						// sync per layer. update layer gens
						Map<Integer, Long> layerGens = statusInfo.getLayerServerGens();
						List<LayerSyncInfo> syncInfos = params.getSyncLayers();
						Integer layerId;
						// Layers missing from the server's map keep their old generation. For
						// example, with layers 0, 1 and 2 and server gens {0:15, 2:9}, layer 0
						// gets 15, layer 2 gets 9 and layer 1 is unchanged.
						for (LayerSyncInfo info : syncInfos) {
							layerId = new Integer(info.getLayerId());
							if (layerGens.containsKey(layerId)) {
								info.setServerGen(layerGens.get(layerId));
							}
						}
					}
					// Writes the updated generations back into the geodatabase.
					geodatabase.setSyncParameters(params);
				} catch (Exception e) {
					if (listener != null) {
						listener.onError(e);
					}
				}

				// A null result means no delta was applied and there are no edit errors; the
				// returned map also stays null.
				if (listener != null) {
					listener.onCallback(null);
				}

			}
		}

		return syncResults;
	}

	/**
	 * Reads tokens up to END_ARRAY, parses each START_OBJECT as an edit error and groups the
	 * errors by layer id, keeping attachment and feature errors apart; an empty array gives an
	 * empty map. For example, a feature error and an attachment error on layer 3 plus a feature
	 * error on layer 5 give two entries, and layer 3 holds one error of each kind.
	 */
	private Map<Integer, GeodatabaseFeatureTableEditErrors> generateEditErrorsMap(JsonParser jParser) throws IOException {
		Map<Integer, GeodatabaseFeatureTableEditErrors> editErrorsMap = new HashMap<Integer, GeodatabaseFeatureTableEditErrors>();
		while (jParser.nextToken() != JsonToken.END_ARRAY) {
			if (jParser.getCurrentToken() == JsonToken.START_OBJECT) {
				GeodatabaseEditError error = GeodatabaseEditError.fromJson(jParser);
				// Objects that do not parse into an error are skipped.
				if (error != null) {
					int layerId = error.getLayerId();

					GeodatabaseFeatureTableEditErrors editErrors = editErrorsMap.get(layerId);
					if (editErrors == null) {
						editErrors = new GeodatabaseFeatureTableEditErrors();
						editErrorsMap.put(layerId, editErrors);
					}

					if (error.isAttachment()) {
						editErrors.addAttachmentError(error);
					} else {
						editErrors.addFeatureError(error);
					}

				}
			}
		}

		return editErrorsMap;
	}

	/**
	 * Called from the submit listener once the job id is known; it writes the status, parameters
	 * and path files, and any failure is printed and swallowed, so the generate goes on without
	 * recovery.
	 */
	final void generateGdbRequestRecoveryInfo(File recoveryInfoDir, GenerateGeodatabaseParameters params, GeodatabaseStatusInfo statusInfo, String geodatabasePath) {
		try {
			if (!recoveryInfoDir.exists()) {
				recoveryInfoDir.mkdirs();
			}

			writeRecoveryFile(recoveryInfoDir, statusInfo.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);

			writeRecoveryFile(recoveryInfoDir, params.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);

			writeRecoveryFile(recoveryInfoDir, geodatabasePath, GEODATABASE_PATH_RECOVERY_FILENAME);

		} catch (IOException e) {
			// Recovery is not possible, but we should continue
			e.printStackTrace();
		} catch (Exception e) {
			// Recovery is not possible, but we should continue
			e.printStackTrace();
		}
	}

	/**
	 * Only the path is written here; SyncProcessRecoveryInfo keeps the sync progress in its own
	 * file.
	 */
	final void generateGdbSyncRecoveryInfo(File recoveryInfoDir, SyncGeodatabaseParameters params, String geodatabasePath) {
		try {

			if (!recoveryInfoDir.exists()) {
				recoveryInfoDir.mkdirs();
			}

			writeRecoveryFile(recoveryInfoDir, geodatabasePath, GEODATABASE_PATH_RECOVERY_FILENAME);

		} catch (Exception e) {
			// Recovery is not possible, but we should continue
			e.printStackTrace();
		}
	}

	/**
	 * Background generate: it picks the recovery folder, then reuses a saved job or submits a new
	 * one, then polls and fetches the result, downloads it, and deletes the recovery info once a
	 * file exists.
	 */
	private Future<String> generateGeodatabase(final GenerateGeodatabaseParameters parameters, final String geodatabasePath, final boolean useCachedJob, final GeodatabaseStatusCallback callback,
			final CallbackListener<String> listener, final File recoveryInfoFilesDir) {
		return TaskExecutors.executor.submit(new Callable<String>() {

			@Override
			public String call() throws IOException {

				String filePath = null;
				File recoveryInfoDir;
				if (recoveryInfoFilesDir == null) {
					recoveryInfoDir = generateRecoveryDirectoryName(parameters);
				} else {
					recoveryInfoDir = recoveryInfoFilesDir;
				}

				GeodatabaseStatusInfo statusInfo = null;

				boolean submitJob = true;

				File statusInfoFile = new File(recoveryInfoDir, GEODATABASE_STATUS_RECOVERY_FILENAME);
				if (statusInfoFile != null && statusInfoFile.exists()) {
					// With useCachedJob the saved status is read back, and a new job is submitted
					// only if that status was FAILED or COMPLETED_WITH_ERRORS; a pending or
					// completed job is polled and fetched again.
					if (useCachedJob) {
						FileInputStream fis = new FileInputStream(statusInfoFile);
						JsonParser json = JsonUtil.createParser(fis);
						statusInfo = GeodatabaseStatusInfo.fromJson(json, null);
						fis.close();

						GeodatabaseStatusInfo.Status responseStatus = statusInfo.getStatus();
						submitJob = (GeodatabaseStatusInfo.Status.FAILED == responseStatus || GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS == responseStatus);
					} else {
						// Without useCachedJob, the saved recovery info is dropped and a fresh job
						// is submitted.
						cleanupRecoveryInfo(recoveryInfoFilesDir);
						submitJob = true;
					}
				}

				if (submitJob) {

					// The callback writes the recovery files as soon as the job id arrives and
					// before polling starts, so an interrupted run can be resumed.
					statusInfo = submitGenerateGeodatabaseJobInternal(parameters, new CallbackListener<GeodatabaseStatusInfo>() {

						@Override
						public void onCallback(GeodatabaseStatusInfo statusInfo) {
							generateGdbRequestRecoveryInfo(recoveryInfoDir, parameters, statusInfo, geodatabasePath);
						}

						@Override
						public void onError(Throwable th) {
							if (listener != null) {
								listener.onError(th);
							}
						}

					});
				}

				// The task polls the job and then returns a ServerFile for its result.
				PollAndFetchGeodatabaseTask task = new PollAndFetchGeodatabaseTask(statusInfo, _credentials);
				task.setStatusCallback(callback, listener);

				if (!Thread.currentThread().isInterrupted()) {
					ServerFile geodatabase = task.call();

					GeodatabaseStatusInfo status = task.getStatus();

					if (status.succeeded()) {

						filePath = downloadGeodatabase(geodatabasePath, ((statusInfo != null) ? statusInfo.getJobId() : null), callback, listener, geodatabase);

						// Recovery info is deleted only if a file exists at the returned path,
						// which may be the target or the fallback download path.
						File fFilePath = new File(filePath);
						if (fFilePath.exists()) {
							cleanupRecoveryInfo(recoveryInfoDir);
						}
					} else {
						// A failed status is saved, so a later useCachedJob call reads FAILED and
						// submits again.
						writeRecoveryFile(recoveryInfoFilesDir, status.toJson(), GEODATABASE_STATUS_RECOVERY_FILENAME);

						if (listener != null) {
							listener.onError(status.getError().getThrowable());
						}
					}
				}

				// Null when the thread was interrupted or the job did not succeed.
				return filePath;
			}
		});
	}

	/**
	 * Generate recovery folder is <root>/GenerateGdbRequest/<paramsHash>_<urlHash>; for example,
	 * hashes -12 and 345 give "-12_345". Equal parameters and URL map to the same folder, and that
	 * is how a later call finds a saved job.
	 */
	private File generateRecoveryDirectoryName(GenerateGeodatabaseParameters parameters) {
		File recoveryInfoDir = new File(_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR);
		return new File(recoveryInfoDir, new Integer(parameters.hashCode()).toString() + "_" + _serviceUrl.hashCode());
	}

	/**
	 * Sync recovery folder is keyed only by the parameters hash, without the URL.
	 */
	private File generateRecoveryDirectoryName(SyncGeodatabaseParameters parameters) {
		File recoveryInfoDir = new File(_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR);
		return new File(recoveryInfoDir, new Integer(parameters.hashCode()).toString());
	}

	/**
	 * Tells whether anything is uploaded. Under the GEODATABASE model the single sync direction
	 * decides; per layer, the result is true if any layer's direction is not DOWNLOAD. Layers
	 * [DOWNLOAD, DOWNLOAD] or an empty list give false.
	 */
	final boolean isNotDownloadOnly(SyncGeodatabaseParameters parameters) {

		boolean isNotDownloadOnly = false;

		if (parameters.getSyncModel() != SyncModel.GEODATABASE) {

			List<LayerSyncInfo> layerList = parameters.getSyncLayers();
			for (LayerSyncInfo layer : layerList) {
				if (layer.getSyncDirection() != SyncDirection.DOWNLOAD) {
					isNotDownloadOnly = true;
					break;
				}
			}

		} else {
			isNotDownloadOnly = (parameters.getSyncDirection() != SyncDirection.DOWNLOAD);
		}

		return isNotDownloadOnly;

	}

	/**
	 * Submits a generate job on the calling thread; the listener gets a status only if the task
	 * completes with operation id 1 and reported no error before, and the method returns a status
	 * for whatever job id call() returned.
	 */
	final GeodatabaseStatusInfo submitGenerateGeodatabaseJobInternal(GenerateGeodatabaseParameters parameters, final CallbackListener<GeodatabaseStatusInfo> listener) {
		String jobId;
		GenerateGeodatabaseTask task = new GenerateGeodatabaseTask(parameters, _serviceUrl, _credentials, new TaskListener<String>() {

			private boolean _errored = false;

			@Override
			public void onCompletion(short id, String jobId) {
				if (!_errored && id == 1) {
					if (listener != null) {
						GeodatabaseStatusInfo statusInfo = new GeodatabaseStatusInfo(_serviceUrl, jobId);
						listener.onCallback(statusInfo);
					}
				}
			}

			@Override
			public void onError(Throwable th) {
				_errored = true;
				th.printStackTrace();
				if (listener != null) {
					listener.onError(th);
				}
			}
		});

		jobId = task.call();

		return new GeodatabaseStatusInfo(_serviceUrl, jobId);
	}

	/**
	 * Background sync pipeline: it sets up recovery, uploads the client delta when needed, submits
	 * the sync job, polls it and applies the server delta. Each step checks for interruption, and
	 * an interrupted run leaves its recovery file, so a later call with equal parameters resumes
	 * from the last recorded step.
	 */
	private Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> submitSyncJobAndApplyResults(final SyncGeodatabaseParameters parameters, final Geodatabase geodatabase,
			final GeodatabaseStatusCallback callback, final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> listener, final File recoveryInfoFilesDir) {
		return TaskExecutors.executor.submit(new Callable<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {

			@Override
			public Map<Integer, GeodatabaseFeatureTableEditErrors> call() throws IOException {
				Map<Integer, GeodatabaseFeatureTableEditErrors> editErrorsMap = null;

				File recoveryInfoDir;
				if (recoveryInfoFilesDir == null) {
					recoveryInfoDir = generateRecoveryDirectoryName(parameters);
				} else {
					recoveryInfoDir = recoveryInfoFilesDir;
				}

				File syncInfoFile = new File(recoveryInfoDir, SYNC_PROCESS_RECOVERY_FILENAME);

				// The geodatabase path is written only on the first run for this folder.
				if (!syncInfoFile.exists()) {
					generateGdbSyncRecoveryInfo(recoveryInfoDir, parameters, geodatabase.getPath());
				}

				// This recovery object is the shared record that the upload, submit, acknowledge
				// and cleanup steps read and update.
				final SyncProcessRecoveryInfo syncInfo = new SyncProcessRecoveryInfo(syncInfoFile);

				if (!Thread.currentThread().isInterrupted()) {

					String uploadId = null;

					if (isNotDownloadOnly(parameters)) {

						// The upload id is taken from the return value, so this onCallback is left
						// empty.
						uploadId = submitUploadForSyncJobInternal(geodatabase, parameters, new CallbackListener<String>() {

							@Override
							public void onCallback(String uploadId) {

							}

							@Override
							public void onError(Throwable th) {
								if (listener != null) {
									listener.onError(th);
								}
							}
						}, syncInfo);

						// This is the sentinel set by submitUploadForSyncJobInternal when the
						// client delta or its upload did not finish. The sync job is not submitted
						// after it. A null id, meaning no client delta, still goes on to submit.
						if (uploadId != null && uploadId.equals("Upload Failed")) {
							return editErrorsMap;
						}

					} else {

						// In a download-only sync the upload is marked done with no id, so a
						// resume skips the upload step.
						syncInfo.setUploadClientDeltaDone(null);

					}

					if (!Thread.currentThread().isInterrupted()) {

						// A null upload id is passed on when the sync is download-only or there
						// were no local edits.
						GeodatabaseStatusInfo statusInfo = submitSyncJobInternal(uploadId, parameters, new CallbackListener<GeodatabaseStatusInfo>() {

							@Override
							public void onCallback(GeodatabaseStatusInfo status) {

							}

							@Override
							public void onError(Throwable th) {
								if (listener != null) {
									listener.onError(th);
								}
							}
						}, syncInfo);

						// Null means the submit failed, and that was already reported through
						// onError.
						if (statusInfo == null) {
							return editErrorsMap;
						}

						if (!Thread.currentThread().isInterrupted()) {

							PollingHelper<GeodatabaseStatusCallback, GeodatabaseStatusInfo> poller = new PollingHelper<GeodatabaseStatusCallback, GeodatabaseStatusInfo>();
							// Callbacks are set here even if the status callback is null.
							poller.setCallbacks(callback, listener);

							statusInfo = poller.poll(1000, statusInfo.getUpdateUrl(), _credentials, GeodatabaseStatusInfo.Status.PENDING, new GeodatabaseStatusPollHelper());

							if (!Thread.currentThread().isInterrupted()) {

								// A failed job is marked in the recovery info, and the listener
								// gets the server error or, when there is none, a generic "Unknown
								// error" throwable.
								if (!statusInfo.succeeded()) {

									if (syncInfo != null) {
										syncInfo.setSyncFailed();
									}

									if (listener != null) {
										ServerError err = statusInfo.getError();
										Throwable th = (err != null) ? err.getThrowable() : new Throwable("Unknown error");
										listener.onError(th);
									}

								} else {
									// The status is already terminal here, so
									// fetchAndSyncServerDelta does not poll again.
									editErrorsMap = fetchAndSyncServerDelta(parameters, statusInfo, callback, new CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {

										@Override
										public void onCallback(Map<Integer, GeodatabaseFeatureTableEditErrors> editErrorsMap) {
											// Only on success are the client delta file and the
											// sync recovery info removed; on an error they stay so
											// the sync can resume.
											String clientDeltaPath = syncInfo.getClientDeltaPath();
											if (clientDeltaPath != null) {
												File f = new File(clientDeltaPath);
												if (f.exists()) {
													f.delete();
												}
											}

											syncInfo.cleanupRecoveryInfo();

											if (listener != null) {
												listener.onCallback(editErrorsMap);
											}
										}

										@Override
										public void onError(Throwable th) {
											if (listener != null) {
												listener.onError(th);
											}
										}

									}, geodatabase, syncInfo);
								}
							}
						}
					}
				}

				return editErrorsMap;
			}
		});
	}

	/**
	 * Returns the new or recorded upload id. Returns the sentinel "Upload Failed" when the client
	 * delta could not be created or the upload did not finish. Returns null when there is no client
	 * delta file or the thread was interrupted.
	 */
	final String submitUploadForSyncJobInternal(Geodatabase geodatabase, SyncGeodatabaseParameters syncParameters, CallbackListener<String> listener, SyncProcessRecoveryInfo syncInfo) {
		// Returns the recorded upload id, the new upload id, the sentinel "Upload Failed", or
		// null; the full set of cases is in the comment above the method.
		String uploadId = null;

		File fGeodatabase = new File(geodatabase.getPath());
		File downloadFolder = fGeodatabase.getParentFile();
		// The timestamp gives each attempt a new file name; a resumed run uses the recorded path
		// instead.
		File clientDeltaFile = new File(downloadFolder, "client_delta_" + System.currentTimeMillis() + ".geodatabase");
		if (!Thread.currentThread().isInterrupted()) {

			// The client delta is created once per sync and skipped when the recovery info says it
			// already exists.
			if (syncInfo == null || !syncInfo.createdClientDelta()) {
				// With no local edits, no file is written but the created flag is still set; the
				// exists check below then finds no file, no upload runs and the id stays null.
				if (geodatabase.hasLocalEdits()) {

					try {
						geodatabase.setSyncParameters(syncParameters);
						geodatabase.createClientDelta(clientDeltaFile.getAbsolutePath());
					} catch (RuntimeException e) {

						if (listener != null) {
							listener.onError(e);
						}
						// The sentinel is returned before anything is recorded, so the next
						// attempt creates the delta again.
						return "Upload Failed";
					} catch (IOException e) {

						if (listener != null) {
							listener.onError(e);
						}
						return "Upload Failed";
					}

				}
				if (syncInfo != null) {
					syncInfo.setCreatedClientDelta(clientDeltaFile.getAbsolutePath());
				}
			} else {
				if (syncInfo != null) {
					clientDeltaFile = new File(syncInfo.getClientDeltaPath());
				}
			}

			if (!Thread.currentThread().isInterrupted()) {

				UploadTask uploadTask = null;

				// An upload task is built only when the recovery info does not mark the upload
				// done and the delta file exists.
				if (syncInfo == null || !syncInfo.uploadClientDeltaDone()) {

					if (clientDeltaFile.exists()) {
						UploadParameters uploadBody = new UploadParameters(clientDeltaFile, "application/octet-stream");

						uploadTask = new UploadTask(uploadBody, _serviceUrl, _credentials, new TaskListener<UploadResponse>() {

							private boolean _errored = false;

							@Override
							public void onCompletion(short id, UploadResponse uploadResponse) {
								if (!_errored) {
									if (listener != null) {
										listener.onCallback(uploadResponse.getUploadId());
									}
								}
							}

							@Override
							public void onError(Throwable th) {
								_errored = true;
								th.printStackTrace();
								if (listener != null) {
									listener.onError(th);
								}
							}
						});

					}
				}

				if (!Thread.currentThread().isInterrupted()) {
					// An upload already recorded as done returns its saved id without uploading
					// again.
					if (syncInfo != null && syncInfo.uploadClientDeltaDone()) {

						if (syncInfo != null) {
							uploadId = syncInfo.getUploadId();
						}

					} else {
						if (uploadTask != null) {
							UploadResponse uploadResponse = uploadTask.call();

							if (uploadResponse != null) {
								// The upload must be both successful and complete; anything else,
								// including a null response, becomes the sentinel.
								if (uploadResponse.isSuccess() && uploadResponse.isComplete()) {
									uploadId = uploadResponse.getUploadId();
								} else {
									uploadId = "Upload Failed";
								}
							} else {
								uploadId = "Upload Failed";
							}
						}

						if (syncInfo != null && uploadId != null && !uploadId.equals("Upload Failed")) {
							// A finished upload's id is recorded, so a resumed run returns it without
							// uploading again; a failed one is uploaded again.
							syncInfo.setUploadClientDeltaDone(uploadId);
						}

					}
				}
			}
		}

		return uploadId;
	}

	/**
	 * Sets the upload id (null included) on the parameters and submits the sync job once; on a
	 * resume it rebuilds the status from the recorded job id without contacting the server.
	 */
	final GeodatabaseStatusInfo submitSyncJobInternal(String uploadId, SyncGeodatabaseParameters syncParameters, CallbackListener<GeodatabaseStatusInfo> listener, SyncProcessRecoveryInfo syncInfo) {
		GeodatabaseStatusInfo statusInfo = null;

		syncParameters.setUploadId(uploadId);

		if (syncInfo == null || !syncInfo.syncJobSubmitted()) {

			SyncGeodatabaseTask syncTask = new SyncGeodatabaseTask(syncParameters, _serviceUrl, _credentials, new TaskListener<String>() {

				@Override
				public void onCompletion(short id, String syncJobId) {

				}

				@Override
				public void onError(Throwable th) {
					if (listener != null) {
						listener.onError(th);
					}
				}
			});

			try {
				// Exceptions are reported and null is returned, and the caller then stops.
				String syncJobId = syncTask.call();

				statusInfo = new GeodatabaseStatusInfo(_serviceUrl, syncJobId);

				if (listener != null) {
					listener.onCallback(statusInfo);
				}

				if (syncInfo != null) {
					// The job id is recorded after the listener is told, so a resume polls this
					// job instead of submitting again.
					syncInfo.setSyncJobSubmitted(syncJobId);
				}

			} catch (Exception e) {
				if (listener != null) {
					listener.onError(e);
				}
			}
		} else {
			if (syncInfo != null) {
				String syncJobId = syncInfo.getSyncJobId();
				statusInfo = new GeodatabaseStatusInfo(_serviceUrl, syncJobId);
			}
		}

		return statusInfo;
	}

	/**
	 * Overwrites the named file in the folder; a missing folder raises FileNotFoundException,
	 * which is printed and ignored, and PrintStream does not throw on write errors.
	 */
	final void writeRecoveryFile(File recoveryInfoDir, String jsonContent, String filename) {
		PrintStream out = null;
		try {
			try {
				out = new PrintStream(new File(recoveryInfoDir, filename));
				out.print(jsonContent);
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Fetch a {@link FeatureServiceInfo} object from the Sync task.
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 *
	 * @see FeatureServiceInfo
	 */
	public FeatureServiceInfo fetchFeatureServiceInfo() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		// Runs the request on the calling thread and blocks until the info is returned.
		FeatureServiceInfoTask task = new FeatureServiceInfoTask(_serviceUrl, _credentials);
		return task.fetchFeatureServiceInfo();
	}

	/**
	 * Fetch a {@link FeatureServiceInfo} object from the Sync task
	 * asynchronously (background thread / non-blocking).
	 *
	 * @param listener
	 *            A callback for when service information is available or an
	 *            error has occurred.
	 *
	 * @see CallbackListener
	 */
	public Future<FeatureServiceInfo> fetchFeatureServiceInfo(final CallbackListener<FeatureServiceInfo> listener) {
		// The task runs on the shared executor; the result goes to the listener and to the Future.
		FeatureServiceInfoTask service = new FeatureServiceInfoTask(_serviceUrl, _credentials, new TaskListener<FeatureServiceInfo>() {

			@Override
			public void onCompletion(short operationId, FeatureServiceInfo result) {
				if (listener != null) {
					listener.onCallback(result);
				}
			}

			@Override
			public void onError(Throwable th) {
				if (listener != null) {
					listener.onError(th);
				}
			}
		});

		return TaskExecutors.executor.submit(service);
	}

	/**
	 * Generate and download a local Geodatabase from an online Feature
	 * Service.
	 *
	 * @param parameters
	 *            Request parameters for generating the Geodatabase
	 * @param geodatabasePath
	 * 			  Path to the resulting Geodatabase
	 * @param useCachedJob
	 * 			  Flag specifying if a previously submitted generate job should be 
	 * 			  reused; a new job is submitted if that job failed
	 * @param callback
	 *            Callback for the generate job's status
	 * @param listener
	 *            Callback for the Geodatabase on device
	 */
	public Future<String> generateGeodatabase(GenerateGeodatabaseParameters parameters, String geodatabasePath, boolean useCachedJob, GeodatabaseStatusCallback callback, CallbackListener<String> listener) {

		// The recovery root comes from the first geodatabase path this instance sees.
		if (_recoveryDir == null) {
			File gdbPath = new File(geodatabasePath);
			_recoveryDir = gdbPath.getParent();
		}

		// The folder is worked out here and passed in, so the background call uses this value.
		File recoveryInfoDir = generateRecoveryDirectoryName(parameters);

		return generateGeodatabase(parameters, geodatabasePath, useCachedJob, callback, listener, recoveryInfoDir);
	}

	/**
	 * Register a local Geodatabase with an online Feature Service. Nothing is
	 * done if the Geodatabase is not sync enabled.
	 *
	 * @param geodatabase
	 *            The Geodatabase to register
	 * @param callback
	 *            Callback for when the generate process has a status update
	 * @param listener
	 *            Callback for when the process has completed or an error has
	 *            occurred
	 */
	public Future<GeodatabaseStatusInfo> registerGeodatabase(final Geodatabase geodatabase, final GeodatabaseStatusCallback callback, final CallbackListener<GeodatabaseStatusInfo> listener) {
		// Registration flow: a generate job with the geodatabase's register parameters is
		// submitted and polled, the registration status is fetched from its result URL, and the
		// returned id is stored and re-registered. A geodatabase that is not sync-enabled returns
		// null and gets no callbacks.
		return TaskExecutors.executor.submit(new Callable<GeodatabaseStatusInfo>() {

			@Override
			public GeodatabaseStatusInfo call() {
				GeodatabaseStatusInfo statusInfo = null;

				if (geodatabase.isSyncEnabled()) {

					GenerateGeodatabaseParameters generateParameters = geodatabase.getRegisterParameters();

					statusInfo = submitGenerateGeodatabaseJobInternal(generateParameters, new CallbackListener<GeodatabaseStatusInfo>() {

						@Override
						public void onCallback(GeodatabaseStatusInfo status) {
							if (callback != null) {
								callback.statusUpdated(status);
							}
						}

						@Override
						public void onError(Throwable th) {
						}
					});

					PollAndFetchGeodatabaseTask task = new PollAndFetchGeodatabaseTask(statusInfo, _credentials);
					task.setStatusCallback(callback, listener);
					task.call();
					statusInfo = task.getStatus();

					if (statusInfo.succeeded()) {

						GeodatabaseRegistrationTask registrationTask = new GeodatabaseRegistrationTask(statusInfo.getResultUrl(), _credentials);

						statusInfo = registrationTask.fetchStatus();
						String gdbId = statusInfo.getGeodatabaseId();
						// A missing or empty geodatabase id is reported as an error, using the
						// status's error.
						if (gdbId != null && gdbId.length() > 0) {

							SyncGeodatabaseParameters syncParameters = geodatabase.getSyncParameters();
							syncParameters.setGeodatabaseId(gdbId);
							geodatabase.setSyncParameters(syncParameters);

							// Without credentials the user name is empty.
							String userName = (_credentials == null) ? "" : _credentials.getUserName();
							geodatabase.reRegister(gdbId, userName);

							if (listener != null) {
								listener.onCallback(statusInfo);
							}

						} else {

							if (listener != null) {
								listener.onError(statusInfo.getError().getThrowable());
							}

						}
					} else {

						if (listener != null) {
							listener.onError(statusInfo.getError().getThrowable());
						}
					}
				}

				return statusInfo;

			}
		});

	}

	/**
	 * Synchronize updates to a local Geodatabase with an online Feature
	 * Service. Edit errors that occurred in the syncing process are reported
	 * to the listener.
	 *
	 * @param parameters
	 *            Request parameters for synchronizing the geodatabase
	 * @param geodatabase
	 *            The Geodatabase to synchronize
	 * @param callback
	 *            This listener will get callbacks as the synchronize job status
	 *            is generated.
	 * @param listener
	 *            This listener will get callbacks as edit errors that have
	 *            occurred in the syncing process are returned
	 *
	 * @return The edit errors per layer that occurred on the local
	 *         Geodatabase.
	 */
	public Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncGeodatabase(final SyncGeodatabaseParameters parameters, final Geodatabase geodatabase, final GeodatabaseStatusCallback callback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> listener) {

		// Same lazy setup of the recovery root as in generateGeodatabase.
		if (_recoveryDir == null) {
			File f = new File(geodatabase.getPath());
			_recoveryDir = f.getParent();
		}
		// The folder depends on the parameters hash, so a retry with equal parameters resumes the
		// same sync.
		return submitSyncJobAndApplyResults(parameters, geodatabase, callback, listener, generateRecoveryDirectoryName(parameters));
	}

	/**
	 * Unregister the given Geodatabase from its online Feature Service.
	 *
	 * @param geodatabase
	 *            The Geodatabase to unregister
	 * @param listener
	 *            Callback for when the unregister operation has completed or an
	 *            error has occurred.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(final Geodatabase geodatabase, final CallbackListener<GeodatabaseTaskResult> listener) {

		// The id comes from the geodatabase's stored sync parameters, which registerGeodatabase
		// sets.
		return unregisterGeodatabase(geodatabase.getSyncParameters().getGeodatabaseId(), listener);
	}

	/**
	 * Unregister the given Geodatabase ID from its online Feature Service.
	 *
	 * @param geodatabaseId
	 *            The Geodatabase ID to unregister
	 * @param listener
	 *            Callback for when the unregister operation has completed or an
	 *            error has occurred.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(final String geodatabaseId, final CallbackListener<GeodatabaseTaskResult> listener) {

		return TaskExecutors.executor.submit(new Callable<GeodatabaseTaskResult>() {

			@Override
			public GeodatabaseTaskResult call() {
				// The result goes to the listener and also becomes the Future's value.
				UnregisterGeodatabaseTask unregisterTask = new UnregisterGeodatabaseTask(new UnregisterGeodatabaseParams(geodatabaseId), _serviceUrl, _credentials, new TaskListener<GeodatabaseTaskResult>() {

					@Override
					public void onCompletion(short id, GeodatabaseTaskResult result) {
						if (listener != null) {
							listener.onCallback(result);
						}
					}

					@Override
					public void onError(Throwable th) {
						if (listener != null) {
							listener.onError(th);
						}
					}
				});

				return unregisterTask.call();
			}
		});

	}
}
