/*
 * Holds the state of a geodatabase server job or of a local file download. It is built by one of
 * the constructors, or parsed from server JSON through fromJson, which hands each known field to
 * fromJsonInternal. toJson writes most of that state back out under the same keys.
 * updateFromResult reuses fromJsonInternal to lay a second server response over this same instance
 * when the response type is REGISTER_DATA. Status and ResponseType turn the server's strings into
 * enum values and back again.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.io.handler.RequestHandler;
import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ServerError;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Class representing geodatabase process status. This includes the status of
 * task jobs created on the server and the status of a local file download.
 * 
 */
public class GeodatabaseStatusInfo {

  /**
   * These keys are shared by parsing and by toJson, so JSON this class writes reads back under the
   * same names; toJson never writes the error key.
   */
  private static final String REPLICA_NAME_FIELD = "replicaName";
  private static final String REPLICA_ID_FIELD = "replicaID";
  private static final String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
  private static final String LAYER_SERVER_GENS_FIELD = "layerServerGens";
  private static final String SUBMISSION_TIME_FIELD = "submissionTime";
  private static final String LAST_UPDATED_TIME_FIELD = "lastUpdatedTime";
  private static final String STATUS_FIELD = "status";
  private static final String RESULT_URL_FIELD = "resultUrl";
  private static final String UPDATE_URL_FIELD = "updateUrl";
  private static final String RESPONSE_TYPE_FIELD = "responseType";
  private static final String ERROR_FIELD = "error";

  /**
   * Classifies the kind of server response; NORMAL is the fallback for any text that matches none
   * of the other three.
   */
  enum ResponseType {
    NO_EDITS("esriReplicaResponseTypeNoEdits"), REGISTER_DATA(
        "esriReplicaResponseTypeRegisterData"), INFO(
        "esriReplicaResponseTypeInfo"), NORMAL(""),
    ;

    private String _value;

    ResponseType(String value) {
      _value = value;
    }

    /**
     * Matching is exact and case-sensitive; because equals is called on the constants, a null
     * string safely yields NORMAL.
     */
    public static ResponseType fromString(String typeString) {
      if (NO_EDITS.getValue().equals(typeString)) {
        return NO_EDITS;
      } else if (INFO.getValue().equals(typeString)) {
        return INFO;
      } else if (REGISTER_DATA.getValue().equals(typeString)) {
        return REGISTER_DATA;
      }

      return NORMAL;
    }

    public String getValue() {
      return _value;
    }

    @Override
    public String toString() {
      return _value;
    }
  };

  /**
   * Each constant carries the exact status text the server sends, and toString returns that text.
   */
  public enum Status {
    PENDING("Pending"), IN_PROGRESS("InProgress"), COMPLETED("Completed"), FAILED(
        "Failed"), IMPORT_CHANGES("ImportChanges"), EXPORT_CHANGES(
        "ExportChanges"), EXPORTING_DATA("ExportingData"), EXPORTING_SNAPSHOT(
        "ExportingSnapshot"), EXPORT_ATTACHMENTS("ExportAttachments"), IMPORT_ATTACHMENTS(
        "ImportAttachments"), PROVISIONING("ProvisioningReplica"), UNREGISTERING(
        "UnRegisteringReplica"), COMPLETED_WITH_ERRORS("CompletedWithErrors"), EXCEPTION(
        "Exception"),
    ;

    private String _value;

    Status(String value) {
      _value = value;
    }

    /**
     * Matching is exact; unrecognized text, including null, prints a message and returns null, so
     * a parsed instance can end up with a null status.
     */
    public static Status fromString(String statusString) {
      Status status = null;

      if (PENDING.getValue().equals(statusString)) {
        status = PENDING;
      } else if (IN_PROGRESS.getValue().equals(statusString)) {
        status = IN_PROGRESS;
      } else if (COMPLETED.getValue().equals(statusString)) {
        status = COMPLETED;
      } else if (FAILED.getValue().equals(statusString)) {
        status = FAILED;
      } else if (IMPORT_CHANGES.getValue().equals(statusString)) {
        status = IMPORT_CHANGES;
      } else if (EXPORT_CHANGES.getValue().equals(statusString)) {
        status = EXPORT_CHANGES;
      } else if (EXPORTING_DATA.getValue().equals(statusString)) {
        status = EXPORTING_DATA;
      } else if (EXPORTING_SNAPSHOT.getValue().equals(statusString)) {
        status = EXPORTING_SNAPSHOT;
      } else if (EXPORT_ATTACHMENTS.getValue().equals(statusString)) {
        status = EXPORT_ATTACHMENTS;
      } else if (IMPORT_ATTACHMENTS.getValue().equals(statusString)) {
        status = IMPORT_ATTACHMENTS;
      } else if (PROVISIONING.getValue().equals(statusString)) {
        status = PROVISIONING;
      } else if (UNREGISTERING.getValue().equals(statusString)) {
        status = UNREGISTERING;
      } else if (COMPLETED_WITH_ERRORS.getValue().equals(statusString)) {
        status = COMPLETED_WITH_ERRORS;
      } else if (EXCEPTION.getValue().equals(statusString)) {
        status = EXCEPTION;
      } else {
        System.out.println("Unknown status: " + statusString);
      }

      return status;
    }

    public String getValue() {
      return _value;
    }

    @Override
    public String toString() {
      return _value;
    }
  }

  private long _submissionTime;
  private long _lastUpdateTime;
  /**
   * Stays PENDING until a constructor or a parsed "status" field changes it.
   */
  private Status _status = Status.PENDING;
  private String _resultUrl;
  private String _replicaName;
  private String _replicaId;
  private String _jobId;
  /**
   * Defaulting to NORMAL keeps hasNoEdits false, and makes updateFromResult do nothing unless the
   * server sent a type.
   */
  private ResponseType _responseType = ResponseType.NORMAL;
  /**
   * A value of -1 means no generation was received; toJson omits the field while the value is not
   * above -1.
   */
  private long _replicaServerGen = -1;
  /**
   * Raw map from Integer layer id to Long server generation, filled by parseLayerInfo; a repeated
   * id replaces the earlier value.
   */
  private HashMap _layerServerGens = new HashMap();
  /**
   * These three fields are set only by the download-progress constructor; every other path leaves
   * them false or zero.
   */
  private boolean _isDownloading;
  private long _totalRead;
  private long _downloadSize;
  private ServerError _error;
  private String _updateUrl;

  /**
   * Used only by fromJson, so a parsed instance starts from the field defaults above.
   */
  private GeodatabaseStatusInfo() {

  }

  /**
   * A snapshot of download progress; the status stays at its PENDING default and isDownloading
   * returns true.
   */
  GeodatabaseStatusInfo(long totalRead, long downloadSize, String jobId) {
    _jobId = jobId;
    _isDownloading = true;
    _totalRead = totalRead;
    _downloadSize = downloadSize;
  }

  /**
   * A null URL cannot be polled, so the instance is marked FAILED with an explanatory error
   * instead.
   */
  GeodatabaseStatusInfo(String updateUrl) {
    _updateUrl = updateUrl;
    if (_updateUrl == null) {
      _error = new ServerError("Part of the request or sync. process has "
          + "failed and no status url is available.");
      _status = Status.FAILED;
    }
  }

  /**
   * The EXCEPTION status is one the poll helper treats as complete, so wrapping an exception ends
   * polling.
   */
  public GeodatabaseStatusInfo(Exception e) {
    _error = new ServerError(e);
    _status = Status.EXCEPTION;
  }

  /**
   * The job URL is the base plus "/jobs/" plus the id, e.g. base "b" and id "42" give "b/jobs/42".
   * A null id (a failed submission) gives no URL and a FAILED status.
   */
  GeodatabaseStatusInfo(String baseUrl, String jobId) {
    _updateUrl = baseUrl + "/jobs/" + jobId;
    _jobId = jobId;

    if (jobId == null) {
      _updateUrl = null;
      _error = new ServerError("Part of the request or sync. process has "
          + "failed and no status url is available.");
      _status = Status.FAILED;
    }
  }

  public static GeodatabaseStatusInfo fromJson(JsonParser jsonParser)
      throws IOException {

    // Delegates with an empty job id rather than null, because the parsed JSON supplies none.
    return fromJson(jsonParser, "");
  }

  public static GeodatabaseStatusInfo fromJson(JsonParser jsonParser,
      String jobId) throws IOException {

    // Returns null without building an instance when the parser is not at an object start.
    if (!JsonUtil.isObjectStart(jsonParser)) {
      return null;
    }

    GeodatabaseStatusInfo status = new GeodatabaseStatusInfo();
    fromJsonInternal(jsonParser, status);
    // The job id is assigned after parsing because no JSON field read here carries it.
    status._jobId = jobId;
    return status;
  }

  private static void fromJsonInternal(JsonParser jsonParser,
      GeodatabaseStatusInfo status) throws IOException {
    // Each pass reads a field name and then steps onto its value; unknown values are skipped whole
    // with skipChildren, so nested objects or arrays don't break the loop.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String key = jsonParser.getCurrentName();

      jsonParser.nextToken();

      if (key.equals(REPLICA_NAME_FIELD)) {
        status._replicaName = jsonParser.getText();

      } else if (key.equals(REPLICA_SERVER_GEN_FIELD)) {
        status._replicaServerGen = jsonParser.getLongValue();

      } else if (key.equals(LAYER_SERVER_GENS_FIELD)) {
        // The generations may come as a JSON array or as a string that holds one.
        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
          parseLayerInfo(jsonParser, status);
        } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_STRING) {
          // the layer generations may also arrive as a JSON string
          JsonParser parser = JsonUtil.createParser(jsonParser.getText());
          // The secondary parser is moved to its first token and read only if that token starts an
          // array; for example, the text [{"id":0,"serverGen":12}] adds layer 0 with generation
          // 12.
          parser.nextToken();
          if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
            parseLayerInfo(parser, status);
          }
          parser.close();
        }

      } else if (key.equals(SUBMISSION_TIME_FIELD)) {
        status._submissionTime = jsonParser.getLongValue();
      } else if (key.equals(LAST_UPDATED_TIME_FIELD)) {
        status._lastUpdateTime = jsonParser.getLongValue();
      } else if (key.equals(STATUS_FIELD)) {
        // Unknown status text sets the status to null (see Status.fromString).
        status._status = Status.fromString(jsonParser.getText());
      } else if (key.equals(RESULT_URL_FIELD)) {
        status._resultUrl = jsonParser.getText();
      } else if (key.equals(UPDATE_URL_FIELD)) {
        status._updateUrl = jsonParser.getText();
      } else if (key.equals(RESPONSE_TYPE_FIELD)) {
        status._responseType = ResponseType.fromString(jsonParser.getText());
      } else if (key.equals(ERROR_FIELD)) {
        // An error forces FAILED, but if a "status" field comes later in the same object it
        // overwrites FAILED, so field order in the response matters.
        status._error = ServerError.fromJson(jsonParser);
        status._status = Status.FAILED;
      } else if (key.equals(REPLICA_ID_FIELD)) {
        status._replicaId = jsonParser.getText();
      } else {
        jsonParser.skipChildren();
      }
    }
  }

  private static void parseLayerInfo(JsonParser jsonParser,
      GeodatabaseStatusInfo status) throws IOException {
    // Only object elements produce map entries; the loop ends at the array's closing bracket.
    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
      if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
        // A missing "id" or "serverGen" stays -1, so an object with no id is stored under key -1.
        int id = -1;
        long gen = -1;

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          String key = jsonParser.getCurrentName();
          jsonParser.nextToken();

          if ("id".equals(key)) {
            id = jsonParser.getIntValue();
          } else if ("serverGen".equals(key)) {
            gen = jsonParser.getLongValue();
          } else {
            jsonParser.skipChildren();
          }
        }

        // Writes through the getter into the live map; a duplicate id keeps the last value read.
        status.getLayerServerGens().put(new Integer(id), new Long(gen));
      }
    }
  }

  public long getDownloadSize() {
    return _downloadSize;
  }

  public ServerError getError() {
    return _error;
  }

  public String getGeodatabaseId() {
    return _replicaId;
  }

  public String getGeodatabaseName() {
    return _replicaName;
  }

  public String getJobId() {
    return _jobId;
  }

  /**
   * Time when the server last got an update for this job.
   * 
   * @return The last update time of this job as {@code long} value.
   */
  public long getLastUpdatedTime() {
    return _lastUpdateTime;
  }

  /**
   * Returns the live map rather than a copy, so changes made by callers show up in toJson.
   */
  Map getLayerServerGens() {
    return _layerServerGens;
  }

  long getReplicaServerGen() {
    return _replicaServerGen;
  }

  ResponseType getResponseType() {
    return _responseType;
  }

  /**
   * The URL to download the results of the job.
   * 
   * @return The result URL of this job.
   */
  public String getResultUrl() {
    return _resultUrl;
  }

  /**
   * Indicates the status of jobs for task.
   * 
   * @return The status of this job.
   */
  public Status getStatus() {
    return _status;
  }

  /**
   * The time when the job was submitted to the server.
   * 
   * @return The submission time of this job.
   */
  public long getSubmissionTime() {
    return _submissionTime;
  }

  /**
   * Returns the number of bytes that have been read so far.
   * 
   * @return The number of bytes that have been read so far 
   */
  public long getTotalBytesDownloaded() {
    return _totalRead;
  }

  /**
   * The URL of the asynchronous job.
   * 
   * @return The status URL of this job.
   */
  public String getUpdateUrl() {
    return _updateUrl;
  }

  /**
   * Returns true if the response from the server indicated that no edits were
   * pending.
   * 
   * @return True if the response from the server indicated that no edits were
   *         pending.
   */
  public boolean hasNoEdits() {
    return _responseType == ResponseType.NO_EDITS;
  }

  /**
   * Returns true if the status was created for the download status.
   * 
   * @return True if the status was created for the download status.
   */
  public boolean isDownloading() {
    return _isDownloading;
  }

  /**
   * Set the update URL after instantiation.
   * 
   * @param updateUrl the new update URL for the job {@link GeodatabaseStatusInfo#getUpdateUrl()}
   * to start with.
   */
  public void setUpdateUrl(String updateUrl) {
    _updateUrl = updateUrl;
  }

  /**
   * Only COMPLETED counts as success; COMPLETED_WITH_ERRORS does not, even though polling treats
   * it as finished.
   */
  boolean succeeded() {
    return Status.COMPLETED == _status;
  }

  /**
   * Always writes responseType, writes the generation fields only when set, then a fixed set of
   * fields; the error, job id and download fields are not written.
   */
  public String toJson() throws IOException {
    StringWriter output = new StringWriter();
    JsonGenerator jsonGenerator = JsonUtil.createGenerator(output);

    jsonGenerator.writeStartObject();

    jsonGenerator
        .writeStringField(RESPONSE_TYPE_FIELD, _responseType.getValue());

    if (_replicaServerGen > -1) {
      jsonGenerator.writeNumberField(REPLICA_SERVER_GEN_FIELD, _replicaServerGen);
    }

    if (!_layerServerGens.isEmpty()) {
      jsonGenerator.writeFieldName(LAYER_SERVER_GENS_FIELD);
      jsonGenerator.writeStartArray();

      // HashMap iteration order is unspecified, so the output array may list layers in a different
      // order from the parsed input.
      for (Iterator iter = _layerServerGens.keySet().iterator(); iter.hasNext();) {
        Integer id = (Integer) iter.next();

        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField("id", id.intValue());
        jsonGenerator.writeNumberField("serverGen",
            ((Long) _layerServerGens.get(id)).longValue());
        jsonGenerator.writeEndObject();
      }

      jsonGenerator.writeEndArray();
    }

    jsonGenerator.writeStringField(RESULT_URL_FIELD, _resultUrl);
    jsonGenerator.writeStringField(REPLICA_NAME_FIELD, _replicaName);
    jsonGenerator.writeStringField(REPLICA_ID_FIELD, _replicaId);
    jsonGenerator.writeNumberField(SUBMISSION_TIME_FIELD, _submissionTime);
    jsonGenerator.writeNumberField(LAST_UPDATED_TIME_FIELD, _lastUpdateTime);
    jsonGenerator.writeStringField(STATUS_FIELD, _status == null ? null : _status.getValue());
    jsonGenerator.writeStringField(UPDATE_URL_FIELD, _updateUrl);

    jsonGenerator.writeEndObject();

    // Closing the generator flushes buffered output into the StringWriter before it is read.
    jsonGenerator.close();

    return output.toString();
  }

  /**
   * For REGISTER_DATA responses, fetches the result URL with the given credentials and parses the
   * reply onto this instance; fields in the reply overwrite current values and the rest keep
   * theirs. The parser is closed in the finally block, even when parsing throws.
   */
  public void updateFromResult(UserCredentials cred) throws IOException {
    if (_responseType == ResponseType.REGISTER_DATA) {
      RequestConfig config = RequestConfig.create(_resultUrl, cred);
      JsonParser jsonParser = RequestHandler.executeRequest(_resultUrl, null,
          config);

      try {
        if (jsonParser != null && JsonUtil.isObjectStart(jsonParser)) {
          fromJsonInternal(jsonParser, this);
        }
      } finally {
        if (jsonParser != null) {
          jsonParser.close();
        }
      }
    }
  }
}
