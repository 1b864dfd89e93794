/*
 * Keeps a local geodatabase table in step with one layer or table of a feature service: it pulls
 * features, related records and attachments from the service into the local cache and pushes local
 * feature and attachment edits back. A table must pass initialize or initializeTable first, which
 * loads the layer JSON, adds it to a Geodatabase, reads the schema back from native code and fixes
 * the FeatureRequestMode. Queries are routed by that mode, either answered from the cache or
 * preceded by a LayerQueryTask whose response is written to a temp file and imported natively
 * under fileLock. Edits are framed by a native start call that returns a token and a native
 * acknowledge call that reports uploaded ids, their service ids and the ids still pending.
 * Background work runs on the shared query and edit executors, and results go both to the returned
 * Future and to an optional CallbackListener.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentQueryInput;
import com.esri.core.internal.tasks.ags.AttachmentQueryTask;
import com.esri.core.internal.tasks.ags.DeleteAttachmentTask;
import com.esri.core.internal.tasks.ags.EditFeaturesInput;
import com.esri.core.internal.tasks.ags.query.RelatedRecord;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsInput;
import com.esri.core.internal.tasks.ags.query.QueryInput;
import com.esri.core.internal.tasks.ags.AttachmentActionInput;
import com.esri.core.internal.tasks.ags.UpdateAttachmentTask;
import com.esri.core.internal.tasks.ags.AttachmentUpdateInput;
import com.esri.core.internal.tasks.ags.LayerQueryTask;
import com.esri.core.internal.tasks.ags.RelatedRecordsTask;
import com.esri.core.internal.tasks.ags.DynamicLayerParams;
import com.esri.core.internal.tasks.ags.JsonStringTask;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A feature table backed by a feature service layer or table, with a local geodatabase cache.
 * <p>
 * The table has to be initialized before it can be queried. How features are requested from the
 * service and cached is controlled by the {@link FeatureRequestMode}, which can only be set before
 * the table is initialized.
 * </p>
 */
public class GeodatabaseFeatureServiceTable extends GeodatabaseFeatureTable {

    /**
     * Keys read from each attachment edit entry produced by parseAttachmentEdits: the local
     * attachment id, the owning feature's object id and global id, and the content type and name
     * sent with uploads.
     */
    private static final String ATTACHMENT_ID_FIELD = "ATTACHMENTID";
    private static final String REL_OBJECT_ID_FIELD = "REL_OBJECTID";
    private static final String CONTENT_TYPE_FIELD = "CONTENT_TYPE";
    private static final String ATT_NAME_FIELD = "ATT_NAME";
    private static final String REL_GLOBAL_ID_FIELD = "REL_GLOBALID";

    private static final String EXTENT_INVALID_MESSAGE = "The extent parameter is invalid.";
    private static final String FEATURE_REQUEST_MODE_LOCKED_MESSAGE = "The feature request mode cannot be changed"
            + " once the table has been initialized or errored."
            + " Make sure you set the query mode before initializing the table.";
    private static final String SPATIAL_REFERENCE_LOCKED_MESSAGE = "The spatial reference cannot be changed once"
            + " the table has been initialized or errored. Make sure you set the spatial"
            + " reference before initializing the table.";
    private static final String NULL_QUERY_MESSAGE = "The query parameter cannot be null.";
    private static final String STATISTICS_QUERY_MESSAGE = "Cannot run a statistics query with populateFromService.";
    private static final String POPULATE_MODE_MESSAGE =
            "populateFromService can only be called if the feature request mode is FeatureRequestMode.MANUAL_CACHE";
    private static final String NOT_INITIALIZED_MESSAGE = "The table needs to be initialized before executing this operation.";
    private static final String LAYER_INFO_ERROR_MESSAGE = "Couldn't retrieve layer service info - table initialization failed.";
    private static final String REQUEST_MODE_INIT_ERROR_MESSAGE = "Failed to initialize feature request mode.";
    /**
     * Formatted with the current FeatureRequestMode by queryFeatures and queryIds when the mode
     * matches none of their cases.
     */
    private static final String UNSUPPORTED_MODE_MESSAGE = "Operation not supported for FeatureRequestMode %s.";
    private static final String RELATED_TABLE_MISSING_MESSAGE = "Related table does not exist. Unable to import features.";
    private static final String RELATED_TABLE_INIT_ERROR_MESSAGE = "Failed to initialize related table.";
    private static final String QUERY_SPATIAL_REFERENCE_MISMATCH_MESSAGE =
            "The out spatial reference of the QueryParameters does not match the spatial reference of the table.";
    private static final String RELATED_SPATIAL_REFERENCE_MISMATCH_MESSAGE =
            "The out spatial reference of the RelatedQueryParameters does not match the spatial reference of the related table.";
    
    /**
     * Layer type values compared with LayerServiceInfo.getType in resolveFeatureRequestMode to
     * pick a mode when none was set; the comparison is exact and case-sensitive.
     */
    private static final String FEATURE_LAYER_TYPE = "Feature Layer";
    private static final String TABLE_TYPE = "Table";

    /**
     * Keys of the related records response: a top-level relatedRecordGroups array whose groups
     * each carry the source objectId and a relatedRecords array.
     */
    private static final String RELATED_RECORD_GROUPS_KEY = "relatedRecordGroups";
    private static final String OBJECT_ID_KEY = "objectId";
    private static final String RELATED_RECORDS_KEY = "relatedRecords";

    /**
     * Defines how features are requested from the service and cached.
     */
    public enum FeatureRequestMode {
    	/**
    	 * Features are requested from the service when queried and kept in the local cache.
    	 */
        ON_INTERACTION_CACHE,
        /**
         * Features are requested from the service for every query.
         */
        ON_INTERACTION_NO_CACHE,
        /**
         * Features are only loaded through populateFromService(); queries run against the local cache.
         */
        MANUAL_CACHE,
        /**
         * The mode has not been set; it is resolved from the layer type during initialization.
         */
        UNDEFINED
    }

    /**
     * Initialization status of the GeodatabaseFeatureServiceTable.
     */
    public enum Status {
        /**
         * The GeodatabaseFeatureServiceTable has not been initialized.
         */
        UNINITIALIZED,
        /**
         * The GeodatabaseFeatureServiceTable is initialized and can be used.
         */
        INITIALIZED,
        /**
         * The GeodatabaseFeatureServiceTable could not be initialized.
         */
        ERRORED
    }

    /**
     * Turns one related record group object into standalone JSON strings, one per related record,
     * so buildFeaturesJson can splice them into a single features array for import.
     */
    private static class RelatedRecordGroupParser {

        /**
         * Expects the parser at a group object that JsonUtil.isObjectStart accepts and reads it to
         * its END_OBJECT. Each relatedRecords element is re-serialized through readValueAsTree,
         * and other keys are passed over with skipChildren. objectIdValue starts at -1, so a group
         * without an objectId key yields its records without the prefix. A null parser gives an
         * empty list.
         */
        static List<String> parse(JsonParser parser) throws IOException {
            List<String> relatedRecordJsonStrings = new ArrayList<String>();
            long objectIdValue = -1;

            if (parser != null && JsonUtil.isObjectStart(parser)) {
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String key = parser.getCurrentName();
                    // Moves from the field name to its value, so the branches below see the value
                    // token.
                    parser.nextToken();
                    if (OBJECT_ID_KEY.equals(key)) {
                        objectIdValue = parser.getLongValue();
                    } else if (RELATED_RECORDS_KEY.equals(key)) {
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                relatedRecordJsonStrings.add(parser.readValueAsTree().toString());
                            }
                        }
                    } else {
                        parser.skipChildren();
                    }
                }
            }

            // point each returned relatedRecord json string back to the related original objectId
            if (objectIdValue != -1) {
                for (int i = 0; i < relatedRecordJsonStrings.size(); i++) {
                    // Example: objectId 7 and a record serialized as {"attributes":{…}} become {
                    // "objectId": 7,"attributes":{…}}; substring(1) drops the record's own opening
                    // brace because the prefix supplies one.
                    relatedRecordJsonStrings.set(i, "{ \"" + OBJECT_ID_KEY + "\": " + objectIdValue + ","
                            + relatedRecordJsonStrings.get(i).substring(1));
                }
            }

            return relatedRecordJsonStrings;
        }
    }

    /**
     * Guard that lets initializeTable run its body at most once per instance; it is never reset,
     * so a caller that loses the race returns at once with status unchanged.
     */
    private AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Spatial reference requested through setSpatialReference before initialization; passed to the
     * Geodatabase when it is created or the service added, and used to project the service extent.
     * getSpatialReference returns it only while the table is not INITIALIZED.
     */
    SpatialReference spatialReference;
    /**
     * Service extent from the layer info, projected into spatialReference when one was requested;
     * stays null if the service reports no extent geometry.
     */
    private Envelope extent;
    /**
     * Sent with DynamicLayerParams when the layer JSON is requested during initialization, so a
     * change after that request has no effect on the fetched layer info.
     */
    private boolean usingAdvancedSymbols = false;
    /**
     * Passed to each service task this class creates and to the Geodatabase; its user name also
     * goes to the Geodatabase through setUserAndRealm.
     */
    protected UserCredentials credentials = null;
    String definitionExpression = null;
    /**
     * Set through setOutFields, which adds the object id field; while it is non-empty
     * canQueryLocally will not answer where-clause queries from the cache.
     */
    String[] outFields = null;
    /**
     * Scale applied by bufferEnvelope to widths and heights; values of 1.0 or below leave
     * envelopes at their size.
     */
    private double bufferFactor = 1.0;

    /**
     * Last extent passed to fetchFeatures, and also the lock guarding it. It stays empty until
     * then, which keeps intersectsExtent false and makes refreshFeatures fetch nothing.
     */
    private final Envelope requestedExtent = new Envelope();
    /**
     * Serializes the native imports from temp files, since fetches, queries and attachment
     * requests import from different executor threads.
     */
    private final Object fileLock = new Object();

    /**
     * Written only by initialization code: INITIALIZED at the end of initializeTable,
     * ERRORED in recordInitializationError.
     */
    Status status = Status.UNINITIALIZED;
    /**
     * Chosen before initialization or resolved by resolveFeatureRequestMode; setFeatureRequestMode
     * refuses changes once status leaves UNINITIALIZED.
     */
    FeatureRequestMode featureRequestMode = FeatureRequestMode.UNDEFINED;

    /**
     * Service root without the layer index; getServiceUrl appends the index for per-layer tasks,
     * while the Geodatabase and related tables are given the root itself.
     */
    private String baseServiceUrl;
    /**
     * Set by recordInitializationError and reported through getInitializationError and through the
     * errors passed to callbacks.
     */
    private String initializationError = null;
    /**
     * Makes dispose idempotent, so an explicit dispose followed by finalize disposes the
     * geodatabase once.
     */
    private boolean disposed = false;

    /**
     * Creates an UNINITIALIZED table with no credentials; no geodatabase exists until
     * initializeTable creates one.
     */
    public GeodatabaseFeatureServiceTable(String baseServiceUrl, int tableIndex) {
        this.baseServiceUrl = baseServiceUrl;
        this.tableIndex = tableIndex;
        this.credentials = null;
    }

    public GeodatabaseFeatureServiceTable(String baseServiceUrl, UserCredentials credentials, int tableIndex) {
        this(baseServiceUrl, tableIndex);
        this.credentials = credentials;
    }

    /**
     * Used by createRelatedTables so related tables share this table's Geodatabase; their
     * initializeTable then adds the related layer to it when the index is missing instead of
     * creating a new file.
     */
    private GeodatabaseFeatureServiceTable(String baseServiceUrl, UserCredentials credentials, int tableIndex,
            Geodatabase geodatabase) {
        this(baseServiceUrl, credentials, tableIndex);
        this.geodatabase = geodatabase;
    }

    /**
     * Returns a new envelope with the same center, scaled by bufferFactor only when it exceeds
     * 1.0. Example: a 100 by 40 envelope with factor 1.5 becomes 150 by 60 about the same center;
     * with factor 0.5 it stays 100 by 40. The argument itself is not modified.
     */
    private Envelope bufferEnvelope(Envelope value) {
        Envelope ext = value;
        double newWidth = bufferFactor > 1.0 ? ext.getWidth() * bufferFactor : ext.getWidth();
        double newHeight = bufferFactor > 1.0 ? ext.getHeight() * bufferFactor : ext.getHeight();

        ext = new Envelope(ext.getCenter(), newWidth, newHeight);
        return ext;
    }

    /**
     * Copies the whole stream in 4096-byte chunks into a new file from File.createTempFile and
     * returns that file; a null stream gives null and creates no file. Only the output stream is
     * closed here, so callers close the input and delete the file.
     */
    private File writeStreamToTempFile(InputStream inputStream, String tmpFileName, String tmpExt) throws IOException {
        File tmpFile = null;
        if (inputStream != null) {
            FileOutputStream fos = null;
            try {
                tmpFile = File.createTempFile(tmpFileName, tmpExt);
                fos = new FileOutputStream(tmpFile);
                byte[] bytes = new byte[4096];
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(bytes)) != -1) {
                    fos.write(bytes, 0, bytesRead);
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }
        return tmpFile;
    }

    /**
     * Reads a related records response and returns JSON of the form { "features": [ … ] } holding
     * the related records of all groups, each tagged with its group's objectId by
     * RelatedRecordGroupParser. Keys other than relatedRecordGroups are skipped, and with no
     * groups the result is an empty features array. The parser is closed even when parsing throws.
     */
    private String buildFeaturesJson(InputStream inputStream) throws IOException {
        StringBuilder jsonBuilder = new StringBuilder("{ \"features\": [");
        List<String> relatedRecords = new ArrayList<String>();

        JsonParser parser = null;
        try {
            parser = JsonUtil.createParser(inputStream);
            if (parser != null && JsonUtil.isObjectStart(parser)) {
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String key = parser.getCurrentName();
                    parser.nextToken();
                    if (RELATED_RECORD_GROUPS_KEY.equals(key)) {
                        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                // Each array element is one group object; the parser sits on its
                                // START_OBJECT when parse is called and on its END_OBJECT when
                                // parse returns.
                                relatedRecords.addAll(RelatedRecordGroupParser.parse(parser));
                            }
                        }
                    } else {
                        parser.skipChildren();
                    }
                }
            }

            // isFirst puts commas only between records, so records A and B become A,B inside the
            // brackets.
            boolean isFirst = true;
            for (String relatedFeatureString : relatedRecords) {
                if (!isFirst) {
                    jsonBuilder.append(",");
                }
                jsonBuilder.append(relatedFeatureString);
                isFirst = false;
            }

            jsonBuilder.append("] }");
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return jsonBuilder.toString();
    }

    /**
     * Gathers the ids of the added, updated and deleted features, in that order, then removes one
     * occurrence of each id in idsToRemove. Example: added ids 1 and 2, deleted id 3 and
     * idsToRemove [2] give [1, 3]. An id present in two lists appears twice and one removal leaves
     * one copy. Null lists count as empty.
     */
    private ArrayList collectRemainingFeatureIds(List<Long> idsToRemove, List addedFeatures,
                                                 List updatedFeatures, List deletedFeatures) {
        ArrayList remainingIds = new ArrayList<Long>();
        Feature feature;

        if (addedFeatures != null) {
            for (Object obj : addedFeatures) {
                feature = (Feature) obj;
                remainingIds.add(feature.getId());
            }
        }
        if (updatedFeatures != null) {
            for (Object obj : updatedFeatures) {
                feature = (Feature) obj;
                remainingIds.add(feature.getId());
            }
        }
        if (deletedFeatures != null) {
            for (Object obj : deletedFeatures) {
                feature = (Feature) obj;
                remainingIds.add(feature.getId());
            }
        }
        if (idsToRemove != null) {
            for (Long id : idsToRemove) {
                // remainingIds is a raw ArrayList and id is a Long, so remove(Object) is called
                // and removes by value, not by index.
                remainingIds.remove(id);
            }
        }
        return remainingIds;
    }

    /**
     * Parses the native attachment edit JSON into the entries that parseAttachmentInfo builds for
     * each attachment key inside attachmentattributes. A null string gives an empty list, JSON
     * that does not open with an object gives null, and any exception while parsing is rethrown
     * wrapped in a RuntimeException.
     */
    private List parseAttachmentEdits(String json) {
        List attachmentInfos = new ArrayList();
        try {
            if (json != null) {
                JsonParser parser = JsonUtil.createParser(json);
                if (!JsonUtil.isObjectStart(parser)) {
                    return null;
                }
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String key = parser.getCurrentName();
                    if ("attachmentattributes".equals(key)) {
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            String innerKey = parser.getCurrentName();
                            // Only tokens named attachment are parsed; nextToken moves onto the
                            // value before parseAttachmentInfo reads it.
                            if ("attachment".equals(innerKey)) {
                                parser.nextToken();
                                attachmentInfos.add(JsonUtil.parseAttachmentInfo(parser));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return attachmentInfos;
    }

    /**
     * Uploads each added attachment using the data held in the local cache. A failed result adds
     * an error and puts the attachment id in remainingAttachments. Otherwise the attachment id and
     * the service object id go to successfulAttachments and serviceIds together, keeping those two
     * lists the same length. When no local data is found or the service gives no result, the
     * attachment is left out of all three lists.
     */
    private List applyAddedAttachments(List attachments, ArrayList successfulAttachments, ArrayList serviceIds,
            ArrayList remainingAttachments) throws IOException {
        List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();

        for (Object obj : attachments) {
            Map<String, Object> item = (Map<String, Object>) obj;
            Long attachmentId = (Long) item.get(ATTACHMENT_ID_FIELD);
            Long objectId = (Long) item.get(REL_OBJECT_ID_FIELD);
            String contentType = (String) item.get(CONTENT_TYPE_FIELD);
            String attName = (String) item.get(ATT_NAME_FIELD);
            String globalId = (String) item.get(REL_GLOBAL_ID_FIELD);
            ByteArrayInputStream stream = retrieveAttachment(objectId, attachmentId);
            if (stream != null) {
                AttachmentActionInput input = new AttachmentActionInput();
                input.setObjectId(objectId);
                input.setAttachment(stream, attName, contentType);
                AddAttachmentTask addAttachmentTask = new AddAttachmentTask(input, getServiceUrl(), credentials);
                FeatureEditResult result = addAttachmentTask.execute();
                // A null result is handled like missing data. A failed result's error keeps both
                // the local ids and the ids the service returned, tagged ADD with this table's
                // index and name.
                if (result != null && !result.isSuccess()) {
                    GeodatabaseEditError error = new GeodatabaseEditError(objectId, globalId, result.getObjectId(),
                            result.getGlobalId(), GeodatabaseEditError.EditOperation.ADD, result.getError(), tableIndex,
                            getTableName());

                    errors.add(error);
                    remainingAttachments.add(attachmentId);
                } else if (result != null) {
                    successfulAttachments.add(attachmentId);
                    serviceIds.add(result.getObjectId());
                }
            }
        }
        return errors;
    }

    /**
     * Runs the related records request, imports all returned related records into relatedTable's
     * index of the shared geodatabase, then parses the same response again into a map from each
     * source object id to a result over its related record ids. Returns null when the task gives
     * no stream. Both streams and the parser are closed in finally, whether or not a step fails.
     */
    private Map<Long, FeatureResult> queryRelatedRecords(RelatedQueryParameters relatedParams,
            GeodatabaseFeatureServiceTable relatedTable, boolean clearCache, boolean flush) throws IOException {
        InputStream relatedRecordsTaskStream = null;
        ByteArrayInputStream relatedRecordsStream = null;
        JsonParser relatedRecordsParser = null;

        Map<Long, FeatureResult> relatedRecords = null;
        try {
            RelatedRecordsInput input = RelatedRecordsInput.fromParameters(relatedParams);
            RelatedRecordsTask task = new RelatedRecordsTask(input, this.getServiceUrl(), credentials);
            relatedRecordsTaskStream = task.execute();

            if (relatedRecordsTaskStream != null) {
                // write the related records as features into the related table
                String jsonFeaturesString = buildFeaturesJson(relatedRecordsTaskStream);
                // The rebuilt features JSON is encoded as UTF-8 bytes so importFeaturesStream can
                // write it to a temp file the same way as a layer query response.
                relatedRecordsStream = new ByteArrayInputStream(jsonFeaturesString.getBytes("UTF-8"));
                
                if (relatedRecordsStream != null) {
                	// write stream to temp file before importing
                	importFeaturesStream(relatedRecordsStream, relatedTable.tableIndex, clearCache, flush);
                }

                // return results back to caller
                relatedRecordsTaskStream.reset();
                // The task stream was rewound with reset because buildFeaturesJson read it to the
                // end; this second parse builds the per-object results returned to the caller.
                relatedRecordsParser = JsonUtil.createParser(relatedRecordsTaskStream);
                relatedRecords = parseRelatedRecordGroups(relatedRecordsParser, relatedTable,
                        relatedParams.getOutSpatialReference());
            }
        } finally {
            if (relatedRecordsTaskStream != null) {
                relatedRecordsTaskStream.close();
            }
            if (relatedRecordsStream != null) {
                relatedRecordsStream.close();
            }
            if (relatedRecordsParser != null) {
                relatedRecordsParser.close();
            }
        }
        return relatedRecords;
    }

    /**
     * Builds a map from each group's objectId to a GeodatabaseFeatureResult over the ids of its
     * related records, using outSpatialReference and table's display field, object id field and
     * fields. Groups with no objectId are dropped, and a repeated objectId replaces the earlier
     * entry. Returns null when the parser is null or does not open an object, and an empty map
     * when there are no groups.
     */
    private Map<Long, FeatureResult> parseRelatedRecordGroups(JsonParser parser, GeodatabaseFeatureTable table,
            SpatialReference outSpatialReference) throws IOException {
        Map<Long, FeatureResult> relatedRecordGroups = null;

        if (parser != null && JsonUtil.isObjectStart(parser)) {
            relatedRecordGroups = new HashMap<Long, FeatureResult>();
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String key = parser.getCurrentName();
                parser.nextToken();
                if (RELATED_RECORD_GROUPS_KEY.equals(key)) {
                    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                            List<RelatedRecord> relatedRecords = new ArrayList<RelatedRecord>();
                            long objectIdValue = -1;

                            while (parser.nextToken() != JsonToken.END_OBJECT) {
                                String relatedRecordKey = parser.getCurrentName();
                                parser.nextToken();
                                if (OBJECT_ID_KEY.equals(relatedRecordKey)) {
                                    objectIdValue = parser.getLongValue();
                                } else if (RELATED_RECORDS_KEY.equals(relatedRecordKey)) {
                                    if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
                                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                                            // RelatedRecord.parse reads one record and takes its
                                            // id from table's object id field; those ids fill
                                            // relatedRecordIds below.
                                            RelatedRecord record = RelatedRecord.parse(parser, outSpatialReference,
                                                    table.getObjectIdField());
                                            relatedRecords.add(record);
                                        }
                                    }
                                } else {
                                    parser.skipChildren();
                                }
                            }

                            if (objectIdValue != -1) {
                                long[] relatedRecordIds = new long[relatedRecords.size()];
                                int index = 0;
                                for (RelatedRecord record : relatedRecords) {
                                    relatedRecordIds[index] = record.getId();
                                    index++;
                                }

                                // Only the collected ids, not the parsed RelatedRecord objects,
                                // are handed to the result, together with this table and the
                                // related table.
                                GeodatabaseFeatureResult results = new GeodatabaseFeatureResult(this, table, relatedRecordIds,
                                        outSpatialReference, table.getDisplayField(), table.getObjectIdField(), table.getFields());

                                relatedRecordGroups.put(objectIdValue, results);
                            }
                        }
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }

        return relatedRecordGroups;
    }

    /**
     * Queues on queryExecutor a load of the matching features from the service followed by a local
     * query through the superclass's queryFeaturesInner. Any exception, including one thrown from
     * the callback's onCallback, is passed to onError, and the Future then yields null instead of
     * failing.
     */
    private Future<FeatureResult> submitFeatureQuery(final QueryParameters params,
            final boolean clearCache, final boolean flush, final CallbackListener<FeatureResult> callback) {
        return TaskExecutors.queryExecutor
                .submit(new Callable<FeatureResult>() {
                    @Override
                    public FeatureResult call() throws Exception {
                        FeatureResult result = null;
                        try {
                            // load the matching features from the service, then query the local table
                            populateFeaturesFromService(params, clearCache, flush);
                            result = GeodatabaseFeatureServiceTable.super.queryFeaturesInner(params);
                            if (callback != null) {
                                callback.onCallback(result);
                            }
                        } catch (Exception ex) {
                            if (callback != null) {
                                callback.onError(ex);
                            }
                        }
                        return result;
                    }
                });
    }

    /**
     * Starts a native upload on the calling thread, then sends all edits in one ApplyEditsTask on
     * editExecutor. The token from nativeStartUploadFeatures is acknowledged on each path: with
     * the successes and their service ids after a response, with no successes and all ids
     * remaining after an exception, and the same when the executor rejects the task, in which case
     * the returned Future is null.
     */
    private Future<List<FeatureEditResult>> submitFeatureEdits(final List addedFeatures,
            final List updatedFeatures, final List deletedFeatures, final CallbackListener<List<FeatureEditResult>> callback) {
        final long prepareEditsHandle = nativeStartUploadFeatures(this.getHandle(), this.tableIndex);
        Future<List<FeatureEditResult>> future = null;
        try {
            future = TaskExecutors.editExecutor
                    .submit(new Callable<List<FeatureEditResult>>() {
                @Override
                public List<FeatureEditResult> call() throws Exception {
                    ArrayList successfulFeatures = new ArrayList<Long>();
                    ArrayList serviceIds = new ArrayList<Long>();
                    List<FeatureEditResult> editResults = new ArrayList<FeatureEditResult>();

                    try {
                        // apply the edits to the server
                        EditFeaturesInput input = EditFeaturesInput.fromFeatureLists(addedFeatures, updatedFeatures,
                                deletedFeatures);
                        ApplyEditsTask task = new ApplyEditsTask(input,
                                GeodatabaseFeatureServiceTable.this.getServiceUrl(), credentials);
                        FeatureEditResult[] responseArray = task.execute();

                        // the results follow the order of the added, updated and deleted features
                        List<Feature> editedFeatures = new ArrayList<Feature>();
                        if (addedFeatures != null) {
                            editedFeatures.addAll(addedFeatures);
                        }
                        if (updatedFeatures != null) {
                            editedFeatures.addAll(updatedFeatures);
                        }
                        if (deletedFeatures != null) {
                            editedFeatures.addAll(deletedFeatures);
                        }

                        if (responseArray != null) {
                            // Results are matched to features by position, so the first results
                            // answer the added features, then the updated, then the deleted.
                            // Example: two adds and one delete with three results pair
                            // responseArray[2] with the deleted feature. Pairing stops at the
                            // shorter length, and unpaired features end up among the remaining
                            // ids.
                            for (int i = 0; i < responseArray.length && i < editedFeatures.size(); i++) {
                                FeatureEditResult result = responseArray[i];
                                editResults.add(result);
                                // Failed results are still returned to the caller, but only
                                // successes add a local id and its service id, keeping those two
                                // lists the same length as acknowledgeFeatureEdits needs.
                                if (result.isSuccess()) {
                                    successfulFeatures.add(editedFeatures.get(i).getId());
                                    serviceIds.add(result.getObjectId());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // After an exception nothing counts as uploaded and every edited id is
                        // passed as remaining, so the local store keeps all of them pending.
                        acknowledgeFeatureEdits(prepareEditsHandle, new ArrayList<Long>(), new ArrayList<Long>(),
                                collectRemainingFeatureIds(null, addedFeatures, updatedFeatures, deletedFeatures));
                        if (callback != null) {
                        	callback.onError(ex);
                        }
                        return null;
                    }

                    // acknowledge ids with database, collect pending ids to be retained
                    acknowledgeFeatureEdits(prepareEditsHandle, successfulFeatures, serviceIds,
                            collectRemainingFeatureIds(successfulFeatures, addedFeatures, updatedFeatures,
                                    deletedFeatures));

                    if (callback != null) {
                        callback.onCallback(editResults);
                    }

                    return editResults;
                }
            });
        } catch (RejectedExecutionException ex) {
        	acknowledgeFeatureEdits(prepareEditsHandle, new ArrayList<Long>(), new ArrayList<Long>(),
                    collectRemainingFeatureIds(null, addedFeatures, updatedFeatures, deletedFeatures));
            if (callback != null) {
            	callback.onError(ex);
            	// After a rejection the callback receives both onError and then onCallback with
            	// null.
            	callback.onCallback(null);
            }
        }

        return future;
    }

    /**
     * Loads the layer JSON, makes sure the Geodatabase holds this layer, reads its schema back
     * from native code and fills layerServiceInfo, editFieldsInfo, relationships and extent, then
     * resolves the request mode and creates related tables. Exceptions propagate to initialize,
     * which records them. Because of the compareAndSet guard only the first caller does the work;
     * concurrent or later callers return without waiting.
     */
    final void initializeTable() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {

        if (initializing.compareAndSet(false, true)) {
            // initialize layer service info
            JsonParser schemaParser = null;
            try {
                DynamicLayerParams params = new DynamicLayerParams();
                params.setReturnAdvancedSymbols(usingAdvancedSymbols);
                JsonStringTask task = new JsonStringTask(params, getServiceUrl(), credentials, null);

                String layerJson = task.execute();
                // Without a geodatabase a new one is built in a temp file under
                // Geodatabase.getTempDirectory; a shared one, as given to related tables, only
                // gets the service added when it lacks this table index.
                if (this.geodatabase == null) {
                    File temp = File.createTempFile("FeatureServiceTable", ".geodatabase",
                        Geodatabase.getTempDirectory());
                    geodatabase = new Geodatabase(layerJson,
                            baseServiceUrl,  temp.getAbsolutePath(), spatialReference, credentials);
                } else if (!geodatabase.hasTable(tableIndex)) {
                    geodatabase.addService(layerJson, baseServiceUrl, spatialReference);
                }

                String schema = this.nativeGetSchema(this.getHandle(), this.tableIndex);

                JsonFactory jsonFactory = new JsonFactory();
                schemaParser = jsonFactory.createJsonParser(schema);
                this.layerServiceInfo = LayerServiceInfo.fromJson(schemaParser);

                // A null layer info aborts initialization before editFieldsInfo or relationships
                // are read.
                if (this.layerServiceInfo == null) {
                    throw new IllegalStateException(LAYER_INFO_ERROR_MESSAGE);
                }
                this.editFieldsInfo = this.layerServiceInfo.getEditFieldsInfo();

                // A fresh parser over the same schema text is needed because
                // LayerServiceInfo.fromJson has advanced the first one.
                schemaParser = jsonFactory.createJsonParser(schema);
                this.relationships = Relationship.listFromJson(schemaParser, geodatabase);

                // Missing credentials or edit fields info give empty strings instead of null.
                geodatabase.setUserAndRealm(credentials != null ? credentials.getUserName() : "",
                    this.editFieldsInfo != null ? this.editFieldsInfo.getRealm() : "");

                MapGeometry extent = this.layerServiceInfo.getExtent();
                if (extent != null && extent.getGeometry() != null) {
                    this.extent = new Envelope();
                    extent.getGeometry().queryEnvelope(this.extent);

                    // The service extent is projected from its own spatial reference only when a
                    // table spatial reference was requested; otherwise it stays in the service's
                    // reference.
                    if (this.spatialReference != null) {
                        this.extent = (Envelope)GeometryEngine.project(this.extent, extent.getSpatialReference(), this.spatialReference);
                    }
                }

                resolveFeatureRequestMode();

                createRelatedTables();

                // This should be the final step before changing the status
                this.status = Status.INITIALIZED;

            } finally {
                if (schemaParser != null) {
                    schemaParser.close();
                }
            }
        }
    }

    /**
     * Writes the downloaded attachment to a temp file and imports it for serviceId and
     * attachmentId under fileLock. The incoming stream is closed and the temp file deleted even
     * when the import fails; a null stream does nothing.
     */
    private void importAttachmentStream(long serviceId, long attachmentId, InputStream attachmentStream) throws IOException {
        if (attachmentStream != null) {
            File tmpFile = null;
            try {
                tmpFile = writeStreamToTempFile(attachmentStream, "EsriAttachment", ".byte");
                synchronized (fileLock) {
                    importAttachmentFile(serviceId, attachmentId, tmpFile.getAbsolutePath());
                }
            } finally {
                attachmentStream.close();
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * Hands only the file path to native code, which reads the data itself; a null path skips the
     * import.
     */
    private void importAttachmentFile(long serviceId, long attachmentId, String tempFileName) {
        if (tempFileName != null) {
            nativeImportAttachmentByFilePath(this.getHandle(), this.tableIndex, serviceId, attachmentId, tempFileName);
        }
    }

    /**
     * Same temp file sequence as importAttachmentStream, applied to the attachment info JSON of
     * one feature.
     */
    private void importAttachmentInfosStream(long serviceId, InputStream attachmentStream) throws IOException {
        if (attachmentStream != null) {
            File tmpFile = null;
            try {
                tmpFile = writeStreamToTempFile(attachmentStream, "EsriAttachmentInfos", ".json");
                synchronized (fileLock) {
                    importAttachmentInfosFile(serviceId, tmpFile.getAbsolutePath());
                }
            } finally {
                attachmentStream.close();
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    private void importAttachmentInfosFile(long oid, String tempFileName) {
        if (tempFileName != null) {
            nativeImportAttachmentInfosByFilePath(this.getHandle(), this.tableIndex, oid, tempFileName);
        }
    }

    /**
     * Copies the lists into arrays and reports them against the upload token. successfulFeatures
     * and serviceIds are paired by index, and serviceIds is read at each index of
     * successfulFeatures, so it must be at least as long. Example: successes [4, 5] with service
     * ids [101, 102] tell the store that local 4 is service 101 and local 5 is 102.
     */
    private void acknowledgeFeatureEdits(long prepareEditsHandle, List<Long> successfulFeatures,
            List<Long> serviceIds, List<Long> remainingFeatures) {
        long[] success = new long[successfulFeatures.size()];
        long[] serviceIdArray = new long[serviceIds.size()];
        for (int i = 0; i != successfulFeatures.size(); ++i) {
            success[i] = successfulFeatures.get(i);
            serviceIdArray[i] = serviceIds.get(i);
        }

        long[] remaining = new long[remainingFeatures.size()];
        for (int i = 0; i != remainingFeatures.size(); ++i) {
            remaining[i] = remainingFeatures.get(i);
        }

        this.nativeAcknowledgeServiceFeatureEdits(this.getHandle(), this.tableIndex, prepareEditsHandle, success,
                serviceIdArray, remaining);
    }

    /**
     * Fills a missing out spatial reference with the table's and throws IllegalArgumentException
     * when a given one differs. Nothing is checked when either the table spatial reference or
     * params is null.
     */
    private void checkQuerySpatialReference(QueryParameters params) {
        SpatialReference tableSR = getSpatialReference();
        if (tableSR != null && params != null) {
            SpatialReference outSR = params.getOutSpatialReference();
            if (outSR == null) {
                params.setOutSpatialReference(tableSR);
            } else if (!outSR.equals(tableSR)) {
                throw new IllegalArgumentException(QUERY_SPATIAL_REFERENCE_MISMATCH_MESSAGE);
            }
        }
    }

    /**
     * Sends params as a layer query and imports the whole response into this table's index,
     * passing clearCache and flush through to the native import. The finally block also closes the
     * stream when the task or the temp file step fails before importFeaturesStream's own close.
     */
    private void populateFeaturesFromService(QueryParameters params, boolean clearCache, boolean flush)
            throws IOException {
        InputStream stream = null;
        try {
            QueryInput input = QueryInput.fromParameters(params);
            LayerQueryTask task = new LayerQueryTask(input, getServiceUrl(), credentials);
            stream = task.execute();

            importFeaturesStream(stream, this.tableIndex, clearCache, flush);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * A null or empty out fields list becomes *, so related queries return every field by default;
     * params is changed in place.
     */
    private void ensureRelatedOutFields(RelatedQueryParameters params) {
        if (params != null) {
            String[] outFieldNames = params.getOutFields();
            if (outFieldNames == null || outFieldNames.length == 0) {
                params.setOutFields(new String[]{"*"});
            }
        }
    }

    /**
     * Same check as checkQuerySpatialReference, but against the related table's spatial reference.
     */
    private void checkRelatedSpatialReference(RelatedQueryParameters params, GeodatabaseFeatureServiceTable relatedTable) {
        SpatialReference tableSR = relatedTable.getSpatialReference();
        if (tableSR != null && params != null) {
            SpatialReference outSR = params.getOutSpatialReference();
            if (outSR == null) {
                params.setOutSpatialReference(tableSR);
            } else if (!outSR.equals(tableSR)) {
                throw new IllegalArgumentException(RELATED_SPATIAL_REFERENCE_MISMATCH_MESSAGE);
            }
        }
    }

    /**
     * Writes the response to a temp file and runs the native import under fileLock with this
     * table's handle and gdbTableIndex, which lets queryRelatedRecords import into a related
     * table's index. The stream is closed and the file deleted whatever happens; a null stream
     * does nothing.
     */
    private void importFeaturesStream(InputStream stream, int gdbTableIndex, boolean clearCache, boolean flush) throws IOException {
        if (stream != null) {
            File tmpFile = null;
            try {
                tmpFile = writeStreamToTempFile(stream, "EsriFeatures", ".json");
                synchronized (fileLock) {
                    importFeaturesFile(tmpFile.getAbsolutePath(), gdbTableIndex, clearCache, flush);
                }
            } finally {
                stream.close();
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * Stores the message with the exception class and its top stack frame, then sets ERRORED.
     * Example: an IOException with message timeout gives timeout (java.io.IOException : frame);
     * without a message only the class and frame are kept.
     */
    private void recordInitializationError(Exception ex) {
        if (ex.getMessage() != null) {
            initializationError = ex.getMessage() + " (" + ex.getClass().getName() +
                    " : " + ex.getStackTrace()[0].toString() + ")";
        } else {
            initializationError = ex.getClass().getName() + " : " + ex.getStackTrace()[0].toString();
        }
        status = Status.ERRORED;
    }

    /**
     * isLayer is passed as true, and the flush argument goes to the native fromService parameter.
     */
    private void importFeaturesFile(String tempFileName, int gdbTableIndex, boolean clearCache, boolean flush) {
        nativeImportFeaturesByFilePath(this.getHandle(), gdbTableIndex, tempFileName, true, clearCache, flush);
    }

    /**
     * True only when requestedExtent is non-empty, queryGeometry is non-null, and the geometry,
     * projected to the table spatial reference when its own reference differs, lies within
     * requestedExtent enlarged by bufferEnvelope. A geometry reaching partly outside the buffered
     * extent gives false, which sends the query to the service.
     */
    private boolean intersectsExtent(Geometry queryGeometry, SpatialReference inSpatialReference) {
        boolean intersects = false;
        if (requestedExtent != null && !requestedExtent.isEmpty() && queryGeometry != null) {
            SpatialReference outSpatialReference = this.getSpatialReference();
            Geometry geometry = queryGeometry;
            if (inSpatialReference != null && !inSpatialReference.equals(outSpatialReference)) {
                geometry = GeometryEngine.project(queryGeometry, inSpatialReference, outSpatialReference);
            }
            intersects = GeometryEngine.within(geometry, bufferEnvelope(requestedExtent), outSpatialReference);
        }
        return intersects;
    }

    /**
     * Same as collectRemainingFeatureIds but reads ATTACHMENTID from each attachment entry: all
     * attachment ids, minus one occurrence of each id in idsToRemove, returned as the remaining
     * list.
     */
    private ArrayList collectAttachmentIdsToRemove(List<Long> idsToRemove, List addedAttachments,
            List updatedAttachments, List deletedAttachments) {
        ArrayList remainingIds = new ArrayList<Long>();

        if (addedAttachments != null) {
            for (Object obj : addedAttachments) {
                remainingIds.add((Long) ((Map) obj).get(ATTACHMENT_ID_FIELD));
            }
        }
        if (updatedAttachments != null) {
            for (Object obj : updatedAttachments) {
                remainingIds.add((Long) ((Map) obj).get(ATTACHMENT_ID_FIELD));
            }
        }
        if (deletedAttachments != null) {
            for (Object obj : deletedAttachments) {
                remainingIds.add((Long) ((Map) obj).get(ATTACHMENT_ID_FIELD));
            }
        }
        if (idsToRemove != null) {
            for (Long id : idsToRemove) {
                remainingIds.remove(id);
            }
        }
        return remainingIds;
    }

    /**
     * Works like applyAddedAttachments, but sends the local data as a replacement for the existing
     * attachment id and records failures as UPDATE errors.
     */
    private List applyUpdatedAttachments(List attachments, ArrayList successfulAttachments,
            ArrayList serviceIds, ArrayList remainingAttachments) throws JsonParseException {
        List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();

        for (Object obj : attachments) {
            Map<String, Object> item = (Map<String, Object>) obj;
            Long attachmentId = (Long) item.get(ATTACHMENT_ID_FIELD);
            Long objectId = (Long) item.get(REL_OBJECT_ID_FIELD);
            String contentType = (String) item.get(CONTENT_TYPE_FIELD);
            String attName = (String) item.get(ATT_NAME_FIELD);
            String globalId = (String) item.get(REL_GLOBAL_ID_FIELD);
            // Without local data no update is sent and the attachment ends up in none of the three
            // lists.
            ByteArrayInputStream stream = retrieveAttachment(objectId, attachmentId);
            if (stream != null) {
                AttachmentUpdateInput input = new AttachmentUpdateInput(objectId, attachmentId, stream, attName,
                            contentType);
                UpdateAttachmentTask task = new UpdateAttachmentTask(input, getServiceUrl(), credentials);
                FeatureEditResult result = task.execute();
                if (result != null && !result.isSuccess()) {
                    GeodatabaseEditError error = new GeodatabaseEditError(objectId, globalId,
                            result.getObjectId(), result.getGlobalId(), GeodatabaseEditError.EditOperation.UPDATE,
                            result.getError(), tableIndex, getTableName());
                    errors.add(error);

                    remainingAttachments.add(attachmentId);
                } else if (result != null) {
                    successfulAttachments.add(attachmentId);
                    serviceIds.add(result.getObjectId());
                }
            }
        }
        return errors;
    }

    /**
     * Loads the matching features from the service on queryExecutor, then blocks on the
     * superclass's queryIds Future, which receives the same callback. A load failure goes to
     * onError and yields null; a failure of the local query surfaces through get.
     */
    private Future<long[]> submitIdsQuery(final QueryParameters params, final boolean clearCache,
            final boolean flush, final CallbackListener<long[]> callback) {
        return TaskExecutors.queryExecutor.submit(new Callable<long[]>() {
            @Override
            public long[] call() throws Exception {
                try {
                    // load the matching features from the service, then query the local table
                    populateFeaturesFromService(params, clearCache, flush);
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    }
                    return null;
                }

                return (long[]) GeodatabaseFeatureServiceTable.super.queryIds(params, callback).get();
            }
        });
    }

    /**
     * Builds one UNINITIALIZED service table per relationship, sharing this table's root URL,
     * credentials and Geodatabase and taking the resolved request mode, and attaches it to the
     * relationship. These tables are initialized later, by queryRelated.
     */
    private void createRelatedTables() {
        if (relationships != null && relationships.size() != 0) {
            for (Relationship relationship : (List<Relationship>) relationships) {
                GeodatabaseFeatureServiceTable relatedTable = new GeodatabaseFeatureServiceTable(baseServiceUrl, credentials,
                        relationship.getRelatedTableIndex(), geodatabase);
                // The new table is still UNINITIALIZED, so setFeatureRequestMode accepts the mode.
                relatedTable.setFeatureRequestMode(featureRequestMode);
                relationship.setRelatedTable(relatedTable);
            }
        }
    }

    /**
     * Same array conversion as acknowledgeFeatureEdits, reported against the attachment upload
     * token; successes and service ids must be paired the same way.
     */
    private void acknowledgeAttachmentEdits(long prepareEditsHandle, List<Long> successfulFeatures,
            List<Long> serviceIds, List<Long> remainingFeatures) {
        long[] success = new long[successfulFeatures.size()];
        long[] serviceIdArray = new long[serviceIds.size()];
        for (int i = 0; i != successfulFeatures.size(); ++i) {
            success[i] = successfulFeatures.get(i);
            serviceIdArray[i] = serviceIds.get(i);
        }

        long[] remaining = new long[remainingFeatures.size()];
        for (int i = 0; i != remainingFeatures.size(); ++i) {
            remaining[i] = remainingFeatures.get(i);
        }

        this.nativeAcknowledgeServiceAttachmentEdits(this.getHandle(), this.tableIndex, prepareEditsHandle, success,
                serviceIdArray, remaining);
    }

    /**
     * Decides whether ON_INTERACTION_CACHE may answer from the cache: false for null params or
     * when intersectsExtent fails; otherwise true with no where clause, or with one while
     * outFields is null or empty. Example: a geometry inside the fetched extent with a where of
     * NAME='A' is local only while no out fields were set.
     */
    private boolean canQueryLocally(QueryParameters params) {
        boolean local = false;
        if (params == null) {
            return local;
        }

        boolean intersectsExtent = intersectsExtent(params.getGeometry(), params.getInSpatialReference());
        if (!intersectsExtent) {
            return local;
        }

        if (StringUtil.hasText(params.getWhere())) {
            if (outFields == null || outFields.length == 0)
                local = true;
        } else {
            local = true;
        }
        return local;
    }

    /**
     * Sends one DeleteAttachmentTask per attachment and records each returned result: failures as
     * DELETE errors with the id in remainingAttachments, successes with the id in
     * successfulAttachments and the result's object id in serviceIds. Unlike add and update, no
     * local data is read, so every entry produces a request.
     */
    final List applyDeletedAttachments(List attachments, ArrayList successfulAttachments, ArrayList serviceIds,
            ArrayList remainingAttachments) throws JsonParseException {
        List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
        for (Object obj : attachments) {
            Map<String, Object> item = (Map<String, Object>) obj;
            Long attachmentId = (Long) item.get(ATTACHMENT_ID_FIELD);
            Long objectId = (Long) item.get(REL_OBJECT_ID_FIELD);
            String globalId = (String) item.get(REL_GLOBAL_ID_FIELD);
            AttachmentActionInput input = new AttachmentActionInput();
            input.setAttachmentIds(new long[]{ attachmentId });
            input.setObjectId(objectId);
            DeleteAttachmentTask deleteAttachmentTask = new DeleteAttachmentTask(input, getServiceUrl(), credentials);
            FeatureEditResult[] results = deleteAttachmentTask.execute();
            // Each result in the response is recorded, so a response with several results adds the
            // attachment id once per result.
            for (FeatureEditResult result : results) {
                if (!result.isSuccess()) {
                    GeodatabaseEditError error = new GeodatabaseEditError(objectId, globalId, result.getObjectId(),
                            result.getGlobalId(), GeodatabaseEditError.EditOperation.DELETE, result.getError(),
                            tableIndex, getTableName());
                    errors.add(error);

                    remainingAttachments.add(attachmentId);
                } else {
                    successfulAttachments.add(attachmentId);
                    serviceIds.add(result.getObjectId());
                }
            }
        }
        return errors;
    }

    /**
     * Keeps a mode set before initialization; otherwise maps the Feature Layer type to
     * ON_INTERACTION_CACHE and the Table type to MANUAL_CACHE. Any other type leaves UNDEFINED and
     * throws, which initialize records as ERRORED.
     */
    private void resolveFeatureRequestMode() {
        String layerType = layerServiceInfo.getType();

        if (featureRequestMode == FeatureRequestMode.UNDEFINED) {
            if (FEATURE_LAYER_TYPE.equals(layerType)) {
                featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;
            } else if (TABLE_TYPE.equals(layerType)) {
                featureRequestMode = FeatureRequestMode.MANUAL_CACHE;
            }
        }

        if (featureRequestMode == FeatureRequestMode.UNDEFINED) {
            throw new IllegalStateException(REQUEST_MODE_INIT_ERROR_MESSAGE);
        }
    }

    /**
     * clearCache calls this with cacheOnly set to true.
     */
    native void nativeDeleteAllRows(long gdbHandle, int tableIndex, boolean cacheOnly);

    native String nativeGetInsertedAttachmentJSONMap(long gdbHandle, int tableIndex);

    native String nativeGetDeletedAttachmentJSONMap(long gdbHandle, int tableIndex);

    native String nativeGetUpdatedAttachmentJSONMap(long gdbHandle, int tableIndex);

    native boolean nativeFeatureHasNoAttachments(long gdbHandle, int tableIndex, long globalId);

    native void nativeAcknowledgeServiceFeatureEdits(long gdbHandle, int tableIndex, long token,
            long[] uploadedIds, long[] serviceIds, long[] remainingIds);

    native void nativeAcknowledgeServiceAttachmentEdits(long gdbHandle, int tableIndex, long token,
            long[] uploadedIds, long[] serviceIds, long[] remainingIds);

    /**
     * Returns the token that the matching nativeAcknowledgeServiceFeatureEdits call takes;
     * nativeStartUploadAttachments pairs with the attachment acknowledge the same way.
     */
    native long nativeStartUploadFeatures(long handle, int tableIndex);

    native long nativeStartUploadAttachments(long handle, int tableIndex);

    native void nativeImportFeaturesByFilePath(long gdbHandle, int tableIndex, String filePath,
            boolean isLayer, boolean clearCache, boolean fromService);

    native void nativeImportAttachmentByFilePath(long gdbHandle, int tableIndex, long globalId,
            long attachmentId, String filePath);

    native void nativeImportAttachmentInfosByFilePath(long gdbHandle, int tableIndex, long globalId,
            String filePath);

    /**
     * Builds a NOT IN clause on the object id field from at most the first 2000 ids, or returns
     * null for null or empty input so callers set no where clause. Example: ids 5, 9 and 12 with
     * object id field OBJECTID give OBJECTID NOT IN (5,9,12); 2500 ids keep only the first 2000.
     */
    String buildObjectIdNotInClause(long[] remainingIds) {
        // at most the first 2000 ids are put into the clause
        String clause = null;
        if (remainingIds != null && remainingIds.length != 0) {
            final int reducedLength = 2000;
            StringBuilder clauseBuilder = new StringBuilder();
            clauseBuilder.append(getObjectIdField());
            clauseBuilder.append(" NOT IN (");

            int idCount;
            if (remainingIds.length < reducedLength) {
                idCount = remainingIds.length;
            } else {
                idCount = reducedLength;
            }

            // Appends all but the last id with a trailing comma and the last one closes the list,
            // so a single id gives a list holding just that id.
            for (int i = 0; i < idCount - 1; i++) {
                clauseBuilder.append(remainingIds[i] + ",");
            }
            clauseBuilder.append(remainingIds[idCount - 1]).append(")");

            clause = clauseBuilder.toString();
        }

        return clause;
    }

    /**
     * Applies the local attachment edits to the backing feature service.
     *
     * @param callback the {@link CallbackListener} receiving the errors of the operation
     * @return a Future providing the errors of the operation
     */
    public Future<List<GeodatabaseEditError>> applyAttachmentEdits(final CallbackListener<List<GeodatabaseEditError>> callback) {
        Future<List<GeodatabaseEditError>> future = null;

        // The pending edits are read from native code on the calling thread, before the upload
        // starts and before the task is queued.
        final List addedAttachments = getAddedAttachments();
        final List updatedAttachments = getUpdatedAttachments();
        final List deletedAttachments = getDeletedAttachments();

        final long prepareEditsHandle = this.nativeStartUploadAttachments(this.getHandle(), this.tableIndex);
        try {
            future = TaskExecutors.editExecutor.submit(new Callable<List<GeodatabaseEditError>>() {
                @Override
                public List<GeodatabaseEditError> call() throws Exception {
                    ArrayList successfulAttachments = new ArrayList<Long>();
                    ArrayList serviceIds = new ArrayList<Long>();
                    List<GeodatabaseEditError> errors = new ArrayList<GeodatabaseEditError>();
                    ArrayList remainingAttachments = new ArrayList<Long>();

                    try {
                        // Adds run first, then deletes, then updates, all filling the same
                        // successful and service id lists so their indices stay paired.
                        errors.addAll(applyAddedAttachments(addedAttachments, successfulAttachments,
                            serviceIds, remainingAttachments));
                        errors.addAll(applyDeletedAttachments(deletedAttachments, successfulAttachments,
                            serviceIds, remainingAttachments));
                        errors.addAll(applyUpdatedAttachments(updatedAttachments, successfulAttachments,
                            serviceIds, remainingAttachments));
                    } catch (Exception ex) {
                        // After a failure part way through, the successes so far are acknowledged
                        // and every other attachment id is passed as remaining, including ones
                        // skipped for lack of local data.
                        acknowledgeAttachmentEdits(prepareEditsHandle, successfulAttachments, serviceIds,
                                collectAttachmentIdsToRemove(successfulAttachments, addedAttachments,
                                        updatedAttachments, deletedAttachments));
                        if (callback != null) {
                            callback.onError(ex);
                        }
                        return null;
                    }

                    // acknowledge with database using server generated ids
                    acknowledgeAttachmentEdits(prepareEditsHandle,
                        successfulAttachments, serviceIds, remainingAttachments);

                    if (callback != null) {
                        callback.onCallback(errors);
                    }

                    return errors;
                }
            });
        } catch (RejectedExecutionException ex) {
            // If the executor rejects the task, no attachment counts as uploaded, all ids are
            // passed as remaining, and the returned Future is null.
            acknowledgeAttachmentEdits(prepareEditsHandle,
                    new ArrayList<Long>(), new ArrayList<Long>(),
                    collectAttachmentIdsToRemove(null, addedAttachments,
                            updatedAttachments, deletedAttachments));
            if (callback != null) {
                callback.onError(ex);
                callback.onCallback(null);
            }
        }

        return future;
    }

    /**
     * Applies the local feature edits to the backing feature service.
     *
     * @param callback the {@link CallbackListener} receiving the results of the operation
     * @return a Future providing the results of the operation
     */
    public Future<List<FeatureEditResult>> applyEdits(final CallbackListener<List<FeatureEditResult>> callback) {
        // The edit lists are read on the calling thread; submitFeatureEdits then uploads and
        // acknowledges them.
        return submitFeatureEdits(getAddedFeatures(), getUpdatedFeatures(),
                getDeletedFeatures(), callback);
    }

    /**
     * Deletes all rows from the local cache of the table.
     */
    public void clearCache() {
        // Only cached rows are deleted; requestedExtent is kept, which lets refreshFeatures fetch
        // the same area again.
        this.nativeDeleteAllRows(this.getHandle(), this.tableIndex, true);
    }

    /**
     * Disposes all associated native resources.
     */
    public void dispose() {
        // Disposes the Geodatabase, which related tables built by createRelatedTables share; the
        // flag stops a second dispose, such as the one from finalize.
        if (disposed) return;
        disposed = true;
        if (geodatabase != null) {
            geodatabase.dispose();
        }
    }

    /**
     * Fetches features from the service into the local cache.
     *
     * @param objectIds the object IDs to leave out of the request
     * @param extent    the extent as xmin, ymin, xmax, ymax, or null
     * @param mapScale  the map scale
     * @return a Future of the fetch, or null if it could not be scheduled
     */
    public Future<Void> fetchFeatures(final long[] objectIds, final double[] extent, double mapScale) {
        // Records the extent for later cache checks, then queues a layer query on editExecutor
        // that initializes the table if needed and imports matching features without clearing the
        // cache. extent must be null or hold four values; anything else throws at once on the
        // calling thread.
        Future<Void> future = null;
        if (extent != null && extent.length != 4) {
            throw new IllegalArgumentException(EXTENT_INVALID_MESSAGE);
        }

        // The extent is stored when the fetch is queued, not when it completes, and a null extent
        // leaves the previous one in place.
        synchronized (requestedExtent) {
            if (extent != null) {
                requestedExtent.setCoords(extent[0], extent[1], extent[2], extent[3]);
            }
        }

        try {
            future = TaskExecutors.editExecutor.submit(
                new Callable<Void>() {
            
                @Override
                public Void call() throws Exception {
                    // An errored table fetches nothing, and an uninitialized one initializes on
                    // this executor thread first, fetching nothing when that fails or another
                    // thread is still initializing.
                    if (status == Status.ERRORED) {
                        return null;
                    }

                    if (status == Status.UNINITIALIZED && initialize() != Status.INITIALIZED) {
                        return null;
                    }

                    // The query geometry is the buffered extent in the table spatial reference,
                    // excluded object ids become a NOT IN where clause, and results are requested
                    // in the table spatial reference.
                    QueryParameters query = new QueryParameters();
                    if (extent != null) {
                        query.setGeometry(bufferEnvelope(new Envelope(extent[0], extent[1], extent[2], extent[3])));
                        query.setInSpatialReference(getSpatialReference());
                    }
                    String where = buildObjectIdNotInClause(objectIds);
                    if (where != null) {
                        query.setWhere(where);
                    }
                    query.setOutSpatialReference(getSpatialReference());

                    // Imports with clearCache and flush both false, adding to what is already
                    // cached.
                    populateFeaturesFromService(query, false, false);

                    return null;
                }
            });
        } catch (RejectedExecutionException ex) {
            // the fetch is skipped when it cannot be scheduled
        }
        return future;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        this.dispose();
    }

    protected List getAddedAttachments()
    {
        // Reads the pending inserted attachments as JSON from native code; a null string becomes
        // an empty list in parseAttachmentEdits.
        String json = this.nativeGetInsertedAttachmentJSONMap(this.getHandle(), this.tableIndex);
        return parseAttachmentEdits(json);
    }

    /**
     * Gets the factor by which the fetched extent is enlarged.
     *
     * @return the buffer factor
     *
     * @see #setBufferFactor(double)
     */
    public double getBufferFactor() {
        return bufferFactor;
    }

    /**
     * Gets the definition expression.
     *
     * @return the current definition expression
     *
     * @see #setDefinitionExpression(String)
     */
    public String getDefinitionExpression() {
        return definitionExpression;
    }

    protected List getDeletedAttachments()
    {
        String json = this.nativeGetDeletedAttachmentJSONMap(this.getHandle(), this.tableIndex);
        return parseAttachmentEdits(json);
    }

    /**
     * Gets the extent of the table as given by the service.
     *
     * @return the extent of the table
     */
    @Override
    public Envelope getExtent() {
        return extent;
    }
    
    /**
     * Gets the FeatureRequestMode of the table.
     *
     * @return the request mode
     *
     * @see #setFeatureRequestMode(FeatureRequestMode)
     */
    public FeatureRequestMode getFeatureRequestMode() {
        return featureRequestMode;
    }

    /**
     * Returns the error message if the table could not be initialized.
     *
     * @return the error string
     *
     * @see #getStatus()
     */
    public String getInitializationError() {
        return initializationError;
    }

    /**
     * Gets the fields set through setOutFields.
     *
     * @return the out fields
     *
     * @see #setOutFields(String[]) 
     */
    public String[] getOutFields() {
        return outFields;
    }

    /**
     * The URL of the service layer or table.
     *
     * @return the service URL
     */
    public String getServiceUrl() {
        // Example: tableIndex 3 appends /3 to the base URL.
        return (this.baseServiceUrl + "/" + this.tableIndex);
    }

    /**
     * Gets the spatial reference of the table once initialized, otherwise the one set
     * through setSpatialReference.
     *
     * @return the spatial reference for the table
     *
     * @see #setSpatialReference(SpatialReference)
     */
    @Override
    public SpatialReference getSpatialReference() {
        return status == Status.INITIALIZED ?
                super.getSpatialReference() : spatialReference;
    }

    /**
     * Gets the initialization status of the table.
     *
     * @return the Status of the table
     *
     * @see #getInitializationError()
     */
    public Status getStatus() {
        return status;
    }

    protected List getUpdatedAttachments()
    {
        String json = this.nativeGetUpdatedAttachmentJSONMap(this.getHandle(), this.tableIndex);
        return parseAttachmentEdits(json);
    }

    /**
     * Initializes the table. The table has to be initialized before it can be used.
     *
     * @return status of the table
     *
     * @see #getInitializationError()
     * @see #getStatus()
     * @see #initialize(CallbackListener)
     */
    public GeodatabaseFeatureServiceTable.Status initialize() {
        // Only an UNINITIALIZED table attempts initialization, and an exception is recorded as
        // ERRORED instead of thrown. The returned status can still be UNINITIALIZED while another
        // thread holds the initializing guard.
        if (status == Status.UNINITIALIZED) {
            try {
                initializeTable();
            } catch (Exception ex) {
                recordInitializationError(ex);
            }
        }

        return status;
    }

    /**
     * Initializes the table asynchronously.
     *
     * @return a Future providing the {@link Status} value
     *
     * @see #getInitializationError()
     * @see #getStatus()
     * @see #initialize()
     */
    public Future<Status> initialize(final CallbackListener<Status> callback) {
        // Same initialization, run on queryExecutor. ERRORED reaches the callback as onError with
        // the recorded message; any other status, including UNINITIALIZED while another thread is
        // initializing, goes to onCallback.
        return TaskExecutors.queryExecutor.submit(new Callable<Status>() {
            
        @Override
            public Status call() throws Exception {
                if (status == Status.UNINITIALIZED) {
                    try {
                        initializeTable();
                    } catch (Exception ex) {
                        recordInitializationError(ex);
                    }
                }

                if (callback != null) {
                    if (status == Status.ERRORED) {
                        callback.onError(new Exception(initializationError));
                    } else {
                        callback.onCallback(status);
                    }
                }

                return status;
            }

        });
    }

    /**
     * Gets whether advanced symbols are requested from the service.
     *
     * @return true if advanced symbols are used
     *
     * @see #setUsingAdvancedSymbols(boolean)
     */
    public boolean isUsingAdvancedSymbols() {
        return usingAdvancedSymbols;
    }
    
    /**
     * Looks up the object ID stored in the table for the given ID.
     *
     * @param globalId the ID to look up
     * @return the corresponding object ID
     */
    public long lookupObjectID(long globalId) {
        // Looks up a single id through nativeCheckIDs and returns the first result; a null or
        // empty result throws IllegalArgumentException.
        long[] results = nativeCheckIDs(this.getHandle(), tableIndex, new long[] { globalId });
        if (results == null || results.length == 0) {
            throw new IllegalArgumentException("Object ID does not match a feature in the table.");
        }
        return results[0];
    }

    /**
     * Loads features matching the query from the service into the local cache. Can only be used
     * with the MANUAL_CACHE feature request mode.
     *
     * @param params the {@link QueryParameters} selecting the features
     * @param clearCache whether to clear the existing cached data
     * @param callback the {@link CallbackListener} notified when the features are loaded
     * @return a Future of the operation
     *
     * @see #initialize()
     */
    public Future<Boolean> populateFromService(QueryParameters params, boolean clearCache,
            final CallbackListener<Boolean> callback) {
        // Checks run on the calling thread in this order: null params, statistics query,
        // initialization, then MANUAL_CACHE mode; each throws instead of reaching the callback.
        final QueryParameters queryParams = params;
        final boolean mustClearCache = clearCache;

        if (queryParams == null) {
            throw new IllegalArgumentException(NULL_QUERY_MESSAGE);
        }

        if (isAggregateQuery(queryParams)) {
            throw new IllegalArgumentException(STATISTICS_QUERY_MESSAGE);
        }

        if (status != Status.INITIALIZED) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }

        if (featureRequestMode != FeatureRequestMode.MANUAL_CACHE) {
            throw new IllegalStateException(POPULATE_MODE_MESSAGE);
        }

        // The caller's params are changed: the out spatial reference is replaced with the table's
        // and checkOutFields is applied before the load is queued.
        queryParams.setOutSpatialReference(getSpatialReference());
        checkOutFields(queryParams);

        // Runs on editExecutor, like fetchFeatures, not on queryExecutor; a failure goes to
        // onError and the Future yields FALSE.
        return TaskExecutors.editExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    populateFeaturesFromService(queryParams, mustClearCache, false);
                } catch (Exception ex) {
                    if (callback != null) {
                        callback.onError(ex);
                    }
                    return Boolean.FALSE;
                }

                if (callback != null) {
                    callback.onCallback(Boolean.TRUE);
                }

                return Boolean.TRUE;
            }
        });
    }

    /**
     * Queries the attachment infos of a feature, loading them from the service into the local cache.
     *
     * @param objectId the ID of the feature
     * @param callback the {@link CallbackListener} receiving the attachment infos
     * @return a Future providing the attachment infos, or null if the query could not be scheduled
     */
    @Override
    public Future queryAttachmentInfos(final long objectId, final CallbackListener callback) {
        Future future = null;
        try {
            future = TaskExecutors.queryExecutor.submit(new Callable<Object>() {
                
            @Override
                public Object call() throws Exception {
                    // Initialization errors are passed to the listener, but a lazy initialization
                    // that fails, or that another thread is still running, reaches only the Future.
                    if (status == Status.ERRORED) {
                        if (callback != null) {
                            callback.onError(new Exception(LAYER_INFO_ERROR_MESSAGE + ' ' + initializationError));
                        }
                        return null;
                    }

                    if (status == Status.UNINITIALIZED && initialize() != Status.INITIALIZED) {
                    	throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
                    }

                    InputStream stream = null;
                    try {
                        // The feature's attachment infos are downloaded and imported, then the
                        // superclass reads them from the cache; its Future is awaited so this
                        // Future carries the result, and the callback is handed on to that call.
                        AttachmentQueryInput input = new AttachmentQueryInput(objectId);
                        AttachmentQueryTask task = new AttachmentQueryTask(input, 
                            getServiceUrl(), credentials);
                        stream = task.execute();
                        importAttachmentInfosStream(objectId, stream);
                    } finally {
                       if (stream != null) {
                           stream.close();
                       }
                    }

                    return GeodatabaseFeatureServiceTable.super.queryAttachmentInfos(objectId, callback).get();
                }
            });
        } catch (RejectedExecutionException ex) {
            // the query is skipped when it cannot be scheduled
        }

        return future;
    }
    
    /**
     * Queries the table asynchronously according to the feature request mode.
     *
     * @param params the {@link QueryParameters} of the query
     * @param callback the {@link CallbackListener} receiving the result
     * @return a Future providing the result
     *
     * @see QueryParameters
     * @see #setOutFields(String[])
     */
    @Override
    public Future<FeatureResult> queryFeatures(QueryParameters params, CallbackListener<FeatureResult> callback) {
        if (status != Status.INITIALIZED) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }

        // The caller's out spatial reference is overwritten with the table's before the query is
        // routed.
        params.setOutSpatialReference(getSpatialReference());
        checkOutFields(params);
        Future<FeatureResult> future = null;
        // MANUAL_CACHE answers from the cache only. ON_INTERACTION_CACHE loads from the service
        // without clearing whenever canQueryLocally says no. ON_INTERACTION_NO_CACHE clears the
        // cache and loads on every query. UNDEFINED cannot remain after a successful
        // initialization.
        switch (featureRequestMode) {
            case MANUAL_CACHE:
                future = super.queryFeatures(params, callback);
                break;
            case ON_INTERACTION_CACHE:
                // check if request has intersected with previous local cache
                future = canQueryLocally(params)
                        ? super.queryFeatures(params, callback)
                        : submitFeatureQuery(params, false, false, callback);
                break;
            case ON_INTERACTION_NO_CACHE:
                // clearCache and flush are both true, so each query asks the import to clear the
                // cache before the service response is stored.
                future = submitFeatureQuery(params, true, true, callback);
                break;
            default:
                throw new UnsupportedOperationException(
                        String.format(UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
        }

        return future;
    }

    /**
     * Queries the IDs of the features matching the query according to the feature request mode.
     *
     * @param params a {@link QueryParameters} object that represents query parameters
     * @param callback the {@link CallbackListener} receiving the IDs
     * @return a Future providing the IDs
     *
     * @see QueryParameters
     * @see #setOutFields(String[])
     */
    @Override
    public Future<long[]> queryIds(QueryParameters params, CallbackListener<long[]> callback) {
        if (status != Status.INITIALIZED) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }

        params.setOutSpatialReference(getSpatialReference());
        checkOutFields(params);
        Future<long[]> future = null;
        // Routes as queryFeatures does, but the service paths go through submitIdsQuery, which
        // imports the features before taking the ids from the cache.
        switch (featureRequestMode) {
            case MANUAL_CACHE:
                future = super.queryIds(params, callback);
                break;
            case ON_INTERACTION_CACHE:
                // check if request has intersected with previous local cache
                future = canQueryLocally(params) ? super.queryIds(params, callback) : submitIdsQuery(params,
                        false, false, callback);
                break;
            case ON_INTERACTION_NO_CACHE:
            	future = submitIdsQuery(params, true, true, callback);
                break;
            default:
                throw new UnsupportedOperationException(
                        String.format(UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
        }

        return future;
    }

    /**
     * Queries the service for the records related to the given features.
     *
     * @param params the {@link RelatedQueryParameters} of the query
     * @param callback the {@link CallbackListener} receiving the related records
     * @return a Future providing the related records indexed by feature ID
     *
     * @see RelatedQueryParameters
     */
    @Override
    public Future<Map<Long, FeatureResult>> queryRelated(final RelatedQueryParameters params,
            final CallbackListener<Map<Long, FeatureResult>> callback) {
        // Initialization is checked and default out fields are filled in, changing params, on the
        // calling thread before the lookup runs on queryExecutor.
        if (status != Status.INITIALIZED) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }

        ensureRelatedOutFields(params);
        return TaskExecutors.queryExecutor.submit(new Callable<Map<Long, FeatureResult>>() {
            
        @Override
            public Map<Long, FeatureResult> call() throws IOException {
                GeodatabaseFeatureServiceTable relatedTable = null;
                if (relationships != null) {
                    // The loop does not stop at a match, so when relationship ids repeat the last
                    // matching one wins.
                    for (Relationship relationship : (List<Relationship>) relationships) {
                        if (relationship.getId() == params.getRelationshipId()) {
                            relatedTable = (GeodatabaseFeatureServiceTable) relationship.getRelatedTable();
                        }
                    }
                }

                if (relatedTable == null) {
                    if (callback != null) {
                        callback.onError(new Exception(RELATED_TABLE_MISSING_MESSAGE));
                    }
                    return null;
                }

                // The related table is initialized on first use on this executor thread; a
                // failure, or another thread's initialization still running, ends with onError and
                // a null result.
                if (relatedTable.initialize() != Status.INITIALIZED) {
                    if (callback != null) {
                        callback.onError(new Exception(RELATED_TABLE_INIT_ERROR_MESSAGE));
                    }
                    return null;
                }

                // An IOException from this call reaches only the Future; the callback is not told.
                Map<Long, FeatureResult> result = queryRelatedRecords(params, relatedTable, false, false);

                if (callback != null) {
                    callback.onCallback(result);
                }

                return result;
            }

        });
    }

    /**
     * Clears the cache and fetches the features of the last requested extent again.
     */
    public void refreshFeatures() {
        // Clears the cached rows, then refetches the last requested extent with no excluded ids.
        // fetchFeatures takes the same monitor again while this lock is held, which Java monitors
        // allow, and stores the same coordinates. Without a previous extent only the cache is
        // cleared.
        clearCache();
        synchronized (requestedExtent) {
            if (!requestedExtent.isEmpty()) {
                double[] extent = new double[4];
                extent[0] = requestedExtent.getXMin();
                extent[1] = requestedExtent.getYMin();
                extent[2] = requestedExtent.getXMax();
                extent[3] = requestedExtent.getYMax();
                fetchFeatures(null, extent, 0.0);
            }
        }
    }

    /**
     * Retrieves the data of an attachment, loading it from the service into the local cache.
     *
     * @param objectId the ID of the feature
     * @param attachmentId the ID of the attachment
     * @param callback optional callback receiving the attachment data
     * @return a Future providing the attachment data, or null if the request could not be scheduled
     */
    @Override
    public Future<ByteArrayInputStream> retrieveAttachment(final long objectId, final long attachmentId,
        final CallbackListener<InputStream> callback) {

        Future<ByteArrayInputStream> future = null;
        try {
            future = TaskExecutors.queryExecutor.submit(new Callable<ByteArrayInputStream>() {

                @Override
                public ByteArrayInputStream call() throws Exception {
                    if (status == Status.ERRORED) {
                        if (callback != null) {
                            callback.onError(new Exception(LAYER_INFO_ERROR_MESSAGE + ' ' + initializationError));
                        }
                        return null;
                    }

                    if (status == Status.UNINITIALIZED && initialize() != Status.INITIALIZED) {
                        throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
                    }

                    ByteArrayInputStream attachmentStream = null;
                    InputStream stream = null;
                    try {
                        // Downloads this attachment's data, imports it into the cache under
                        // fileLock, then reads it back through the two-argument retrieveAttachment
                        // and passes that stream to the callback.
                        AttachmentQueryInput input = new AttachmentQueryInput(objectId, attachmentId);
                        AttachmentQueryTask task = new AttachmentQueryTask(input,
                            getServiceUrl(), credentials);
                        stream = task.execute();
                        importAttachmentStream(objectId, attachmentId, stream);

                        // retrieve attachment
                        attachmentStream = retrieveAttachment(objectId, attachmentId);
                        if (callback != null) {
                            callback.onCallback(attachmentStream);
                        }
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                    return attachmentStream;
                }

            });
        } catch (RejectedExecutionException ex) {
            // the request is skipped when it cannot be scheduled
        }

        return future;
    }

    /**
     * Sets the factor by which the fetched extent is enlarged. Values of 1.0 or less leave it unchanged.
     *
     * @param value the buffer factor
     */
    public void setBufferFactor(double value) {
        // No range check is made: zero or negative values behave like 1.0 in bufferEnvelope.
        bufferFactor = value;
    }
    
    /**
     * Sets the definition expression.
     *
     * @param value the expression
     *
     * @see #getDefinitionExpression
     */
    public void setDefinitionExpression(String value) {
        definitionExpression = value;
    }

    /**
     * Sets the FeatureRequestMode of the table. Can only be called before the table is initialized.
     *
     * @param mode determines how features are requested and cached
     *
     * @see #getFeatureRequestMode
     */
    public void setFeatureRequestMode(FeatureRequestMode mode) {
        // Allowed only while UNINITIALIZED, so the mode also stays locked after an initialization
        // error.
        if (status != Status.UNINITIALIZED) {
            throw new IllegalStateException(FEATURE_REQUEST_MODE_LOCKED_MESSAGE);
        }

        this.featureRequestMode = mode;
    }

    /**
     * Sets the fields of interest for queries. The object ID field is added when missing.
     *
     * @param value the field names
     * @see #getOutFields()
     */
    public void setOutFields(String[] value) {
        // Only an INITIALIZED table accepts out fields; the object id field is added from the
        // table below.
        if (status != Status.INITIALIZED) {
            throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
        }

        if (value == null || value.length == 0) {
            this.outFields = null;
        } else {
            // Names are trimmed, and the object id field is appended unless it is present or * was
            // given; the contains check is exact. Example: [" NAME ", "TYPE"] with object id field
            // OBJECTID gives [NAME, TYPE, OBJECTID].
            List<String> fields = new ArrayList<String>();
            for (String field : value) {
                fields.add(field.trim());
            }

            String objectIdField = this.getObjectIdField();
            if (StringUtil.hasText(objectIdField) &&
                    !fields.contains(objectIdField) && !fields.contains("*"))
                fields.add(objectIdField);

            this.outFields = fields.toArray(new String[0]);
        }
    }

    /**
     * Sets the spatial reference of the table. Can only be called before the table is initialized.
     *
     * @param spatialReference the spatial reference
     *
     * @see #getSpatialReference()
     */
    public void setSpatialReference(SpatialReference spatialReference) {
        if (this.status != Status.UNINITIALIZED) {
            throw new IllegalStateException(SPATIAL_REFERENCE_LOCKED_MESSAGE);
        }

        this.spatialReference = spatialReference;
    }

    /**
     * Sets whether advanced symbols are requested from the service. Can only be called before
     * the table is initialized.
     *
     * @param value true to use advanced symbols
     * @see #isUsingAdvancedSymbols()
     */
    public void setUsingAdvancedSymbols(boolean value) {
        // Only INITIALIZED blocks the change, so it can still be set after an error, though
        // initializeTable has already read it by then.
        if (this.status == Status.INITIALIZED) {
            throw new RuntimeException("Cannot set this property once the GeodatabaseFeatureServiceTable is initialized");
        }

        this.usingAdvancedSymbols = value;
    }
}
