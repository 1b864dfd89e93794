/*
 * Exposes one table of a local geodatabase as a feature table, passing storage work to native
 * methods keyed by the parent geodatabase's handle and this table's index. The constructor reads
 * the schema JSON once through native code and parses it twice: into layer service info (fields,
 * capabilities, drawing info, templates) and into relationships; most metadata getters read that
 * parsed info. Queries return object ID arrays wrapped in GeodatabaseFeatureResult, whose iterator
 * loads rows lazily through loadFeature. Edits serialize features to a JSON features array before
 * the native add or update, while geometry updates travel separately as shape bytes. Asynchronous
 * methods submit Callables to the shared executor and report through optional callbacks.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.query.FeatureResultFactory;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.internal.util.TimeConverter;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Geodatabase Feature Table
 * 
 */
public class GeodatabaseFeatureTable extends FeatureTable {

    /**
     * Message of the TableException thrown by testAllowGeometryUpdates when the schema forbids
     * geometry edits.
     */
    private final static  String geometryUpdateMessage = "Table does not allow geometry updates.";

    /**
     * Index of this table inside the geodatabase, sent with every native call; most methods skip
     * native work while it is -1, the value the no-argument constructor leaves.
     */
    int tableIndex = -1;
    
    /**
     * Parent geodatabase whose handle getHandle reads, so every native call depends on it being
     * set.
     */
    Geodatabase geodatabase = null;
    
    /**
     * Parsed schema; when it is null the metadata getters fall back to null, false, -1 or UNKNOWN
     * instead of throwing.
     */
    LayerServiceInfo layerServiceInfo;
    
    /**
     * Copied from layerServiceInfo in the constructor; getEditInfo returns null while it is null.
     */
    EditFieldsInfo editFieldsInfo;
    
    /**
     * Relationship descriptions parsed from the same schema text; getRelationship searches this
     * list by id for related queries.
     */
    List relationships;
    
    /**
     * Leaves tableIndex at -1 and geodatabase null, so no schema is loaded and the metadata
     * getters use their fallbacks.
     */
    GeodatabaseFeatureTable() {
        
    }
    
    /**
     * Loads the schema eagerly, so a table object always carries layer info and relationships once
     * this constructor returns.
     */
    GeodatabaseFeatureTable(int tableIndex, Geodatabase geodatabase) {
        this.tableIndex = tableIndex;
        this.geodatabase = geodatabase;
        
        // Retrieve the schema for the table from the datastore
        final String schema = nativeGetSchema(getHandle(), this.tableIndex);
        JsonFactory jf = new JsonFactory();
        
        try {
            JsonParser jp = jf.createJsonParser(schema);
    
            layerServiceInfo = LayerServiceInfo.fromJson(jp);
            
            jp.close();
            
            editFieldsInfo = layerServiceInfo.getEditFieldsInfo();
            // The first parser was consumed by LayerServiceInfo.fromJson, so a new parser over the
            // same schema string is needed before reading relationships.
            jp = jf.createJsonParser(schema);
            relationships = Relationship.listFromJson(jp, geodatabase);
            jp.close();
            
        } catch (Exception e) {
            // Any parse failure is rethrown unchecked, so a table with an unreadable schema cannot
            // be constructed at all.
            throw new RuntimeException(e);
        }
    }
    
    // Change token passed to the native queries that list edits.
    private long getDefaultChangeToken() {
        return -1;
    }
    
    /**
     * Builds one feature from two native reads: shape bytes for the geometry and attribute JSON
     * for the requested fields. Returns null when the handle or index check fails, or when the row
     * yields neither attributes nor geometry; this is how getFeature and the result iterator see a
     * missing or deleted ID.
     */
    Feature loadFeature(long oid, SpatialReference sr, List outFields) {
        GeodatabaseFeature f = null;
        
        if (getHandle() != 0 && tableIndex != -1) {
            // Load the geometry for this row.
            byte[] buf = nativeGetGeometry(getHandle(), tableIndex, oid);
            Geometry geom = null;
            if (buf != null) {
                // The shape type is read from the bytes themselves (UNKNOWN hint), and the
                // geometry is projected from the table's spatial reference to sr only when a
                // target is given; otherwise stored coordinates are kept.
                geom = GeometryEngine.geometryFromEsriShape(buf, Type.UNKNOWN);
                if (sr != null)
                    geom = GeometryEngine.project(geom, getSpatialReference(), sr);
            }
            
            // Only the field names go to native code; a null or empty outFields both end up as a
            // null name array below.
            List outFieldNames = new ArrayList();
            if (outFields != null)
                for (Field field : (List<Field>)outFields)
                    outFieldNames.add(field.getName());
            
            String[] outNames = (outFieldNames.isEmpty() ? null : (String[])outFieldNames.toArray(new String[outFieldNames.size()]) );
            
            // Load the attributes for this row.
            String att = nativeGetAttributes(getHandle(), tableIndex, oid, outNames);
            Map attr = JsonUtil.attributesFromJson(att);
            
            // A row with no attributes and no geometry counts as absent, so no feature object is
            // created for it.
            if (!attr.isEmpty() || geom != null)
                f = new GeodatabaseFeature(oid, attr, geom, this);
        }
        
        return f;
    }
    
    /**
     * Reads one {"geometry":..., "attributes":...} object starting at the parser's current token,
     * skipping other members. Returns null unless the token starts an object and an attributes
     * member was present. The OID comes from the object-id field value when it is an Integer or
     * Long, else -1; e.g. attributes {objectid: 7} with object-id field "objectid" gives OID 7.
     */
    private Feature parseFeature (JsonParser jp) {
        GeodatabaseFeature f = null;
        
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            try {

                Geometry geom = null;
                Map attr = null;
                
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String field = jp.getCurrentName();
                    jp.nextToken(); // move to value
                    
                    // Geometry
                    if ("geometry".equals(field)) {
                       geom = JsonUtil.parseGeometry(jp);
                    }
                    // Attributes
                    else if ("attributes".equals(field)) {
                        attr = JsonUtil.readAttributes(jp);
                    }
                    else 
                        jp.skipChildren();
                }
                
                if (attr != null) {
                    // Get OID
                    long oid = -1;
                    // getObjectIdField makes a native call, so this lookup runs once per parsed
                    // feature.
                    Object objectIDFieldValue = attr.get(getObjectIdField());
                    if (objectIDFieldValue != null) {
                        if (objectIDFieldValue instanceof Integer)
                            oid = (Integer)objectIDFieldValue;
                        else if (objectIDFieldValue instanceof Long)
                            oid = (Long)objectIDFieldValue;
                    } 

                    f = new GeodatabaseFeature(oid, attr, geom, this);
                }
                
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        return f;
    }
    
    /**
     * Statistics queries yield computed rows rather than row IDs, so the native JSON becomes a
     * FeatureResult directly instead of a lazy GeodatabaseFeatureResult.
     */
    private FeatureResult queryAggregateStatistics(QueryParameters params) {
        String result = LocalGDBUtil.nativeQueryAggregate(getHandle(), tableIndex, params.toJSON());
        return FeatureResultFactory.fromJson(result);
    }
    
    /**
     * Writes {"attributes":{...},"geometry":{...}} for one feature; attributes are left out when
     * empty and geometry when null or when serializeGeometry is false. Both values are inserted as
     * raw JSON, the geometry written in sr.
     */
    private static String featureToJson(Feature f, SpatialReference sr, 
            boolean serializeGeometry) throws IOException {
        StringWriter sw = new StringWriter();
        JsonGenerator json = (new MappingJsonFactory()).createJsonGenerator(sw);
        json.writeStartObject();

        // Write the Attributes for the feature.
        if (!f.getAttributes().isEmpty()) {
            Map attributes = f.getAttributes();
            json.writeFieldName("attributes");
            json.writeRawValue(JsonUtil.attributesToJson(attributes)); 
        }
        
        // Write the Geometry for the feature.
        if (f.getGeometry() != null && serializeGeometry) {
            json.writeFieldName("geometry");
            json.writeRawValue(GeometryEngine.geometryToJson(sr, f.getGeometry()));
        }
        
        json.writeEndObject();
        // Closing the generator flushes its buffer into the StringWriter; reading the writer first
        // could return incomplete text.
        json.close();
        
        return sw.toString();
    }
    
    // Convert result array of Feature objects to JSON.
    private String featuresToJson(Feature[] features, boolean serializeGeometry, boolean enclosed)
            throws IOException {
        // Produces [f1,f2,...], or {"features": [...]} when enclosed, with geometry in this
        // table's spatial reference. Null entries are skipped; e.g. [a, null, b] gives
        // [jsonA,jsonB], and an all-null array gives [].
        StringBuilder buf = new StringBuilder();

        if (enclosed)
            buf.append("{ \"features\": ");
        
        buf.append('[');

        // True until the first feature is written; after that each further feature is preceded by
        // a comma, so commas appear only between written items.
        boolean virgin = true;
        for (Feature f : features) {
            if (f != null) {
                if (virgin) {
                    String json = featureToJson(f, getSpatialReference(), serializeGeometry);
                    if (json != null) {
                        buf.append(json);
                        virgin = false;
                    }
                }
                else {
                    String json = featureToJson(f, getSpatialReference(), serializeGeometry);
                    if (json != null) {
                        buf.append(',');
                        buf.append(json);
                    }
                }
            }
        }

        buf.append(']');
        
        if (enclosed)
            buf.append("}");

        return buf.toString();
    }
    
    /**
     * Collects the features array of the top-level object through parseFeature, skipping other
     * members and entries parseFeature rejects. Returns null when the text does not start with an
     * object, an empty list when no features are found, and wraps parse errors in
     * RuntimeException.
     */
    private List parseFeatures (final String json) {
        List result = new ArrayList();
        
        try {
            JsonParser jp = JsonUtil.createParser(json);
            
            if (!JsonUtil.isObjectStart(jp)) {
                return null;
            }
            
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                jp.nextToken(); // move to value
    
                if ("features".equals(field)) {
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            Feature f = parseFeature(jp);
                            
                            if (f != null)
                                result.add(f);
                        }
                    }
                }
                else
                    jp.skipChildren();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    // Resolve the out fields for a query.  Basically enumerate or resolve
    // * (all)  to all the fields in the source table.
    private List resolveOutFields(String[] outFieldsStr) {

        List outFields = getFields();
        
        // Starts from every schema field and narrows only when the schema has fields, names were
        // requested and none is "*". Matching is exact string equality on the name; unknown names
        // are dropped. E.g. request {"name","bogus"} keeps just the name field, while {"*"}, null
        // or an empty array keeps all.
        if (outFields != null && !outFields.isEmpty() && outFieldsStr != null && outFieldsStr.length != 0) {
            List subFields = Arrays.asList(outFieldsStr);
            if (!subFields.contains("*")) {
                List requestedFields = new ArrayList();
                for (Field f : (List<Field>) outFields) {
                    if (subFields.contains(f.getName()))
                        requestedFields.add(f);
                }
                outFields = requestedFields;
            }
        }
        
        return outFields;
    }
    
    /**
     * Turns {"relatedRecordGroups":[{"objectId":n,"relatedRecords":[ids]}, ...]} into a map from
     * source OID to a GeodatabaseFeatureResult over the related IDs. Each result is owned by this
     * table but loads rows from relatedTable, with relatedTable's display field, object-id field
     * and full field list. Returns null when the text is not an object.
     */
    private Map parseRelatedRecordGroups (String json, 
            GeodatabaseFeatureTable relatedTable,
            SpatialReference sr) {
        
        Map result = new HashMap();
        
        try {
            JsonParser jp = JsonUtil.createParser(json);
            
            if (!JsonUtil.isObjectStart(jp)) {
                return null;
            }
            
            // Primary loop
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                // The primary token is just an array of "relatedRecordGroups'.
                String field = jp.getCurrentName();
                jp.nextToken(); // move to value
    
                if ("relatedRecordGroups".equals(field)) {
                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                        
                        // Each "record" is a pair of {OID, [oids] }
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            // Each group starts at the -1 sentinel; a group with no objectId
                            // member keeps it and is left out of the map.
                            Long oid = -1L;
                            ArrayList relatedRecordGroup = new ArrayList();
                            
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String name = jp.getCurrentName();
                                jp.nextToken(); 
                                
                                if ("objectId".equals(name))
                                    oid = jp.getLongValue();
                                else if ("relatedRecords".equals(name)) {
                                    if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            Long roid = jp.getLongValue();
                                            relatedRecordGroup.add(roid);
                                        }
                                    }
                                    else 
                                        jp.skipChildren();
                                }
                            }
                             
                            if (oid != -1) {
                                // Convert array list to array
                                long[] rids = new long[relatedRecordGroup.size()];
                                int i = 0;
                                for (Long rid : (List<Long>) relatedRecordGroup)
                                    rids[i++] = rid;
                                
                                // Construct Feature Result
                                GeodatabaseFeatureResult fr = new GeodatabaseFeatureResult(this, 
                                        relatedTable,
                                        rids,
                                        sr,
                                        relatedTable.getDisplayField(),
                                        relatedTable.getObjectIdField(),
                                        relatedTable.getFields());

                                // Add the oid, feature result pair
                                result.put(oid, fr);
                            }
                        }
                    }
                    else
                        jp.skipChildren();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return result;
    }

    /**
     * Only matching OIDs are fetched here; no row is read until the result is iterated. The result
     * projects to the query's out spatial reference and limits rows to the resolved out fields; a
     * null native answer becomes an empty result inside GeodatabaseFeatureResult.
     */
    private FeatureResult queryFeaturesLocal(QueryParameters params) {
        
        long[] result = LocalGDBUtil.nativeQueryIds(getHandle(), tableIndex, params.toJSON());
        
        // Resolve the outFields for this query.
        List outFields = resolveOutFields(params.getOutFields());
        
        // Create the Feature Result object.
        return new GeodatabaseFeatureResult(this, 
                this,
                result, // list of OIDs
                params.getOutSpatialReference(),
                getDisplayField(),
                getObjectIdField(),
                outFields);
    }

    /**
     * Asks the renderer from the schema's drawing info for this feature's symbol; null when there
     * is no drawing info or renderer. layerServiceInfo is read without a check, so this needs a
     * table built from a schema.
     */
    Symbol getFeatureSymbol(Feature f) {
        DrawingInfo drawingInfo = layerServiceInfo.getDrawingInfo();
        
        Symbol result = null;
        
        if (drawingInfo != null  ) {
            Renderer renderer = drawingInfo.getRenderer();
            if (renderer != null)
                result = renderer.getSymbol(f);
        }
        
        return result;
    }
    
    /**
     * Add an attachment to a feature.  The file must be accessible from the
     * local file system.  This is a blocking call.
     * 
     * @param featureId the featureId to attach the file to
     * @param file the file to add to the attachment (must exist)
     * @param contentType the content-type of the file.
     * @param attachmentName a optional title of the attachment.  If null
     * the file name is used.
     * @return return the objectid of newly created record in the attachment table.
     * @throws FileNotFoundException
     */
    public long addAttachment(long featureId, File file, String contentType, String attachmentName) 
            throws FileNotFoundException {
        // Stays -1 when the handle or index check fails, so -1 can also mean nothing was
        // attempted.
        long result = -1;
        
        if (getHandle() != 0 && tableIndex != -1) {
            
            // Preconditions
            if (contentType == null || contentType.trim().isEmpty())
                throw new IllegalArgumentException("Content type cannot be null or empty.");
            
            if (file == null)
                throw new IllegalArgumentException("File cannot be null.");
            
            if (!file.exists())
                throw new FileNotFoundException("File cannot be found.");
            
            try {
                // Uses the parent geodatabase's handle; the attachment title falls back to the
                // file's own name when attachmentName is null, and native failures are rethrown
                // unchecked.
                result = nativeAddAttachment(getGeodatabase().getHandle(), tableIndex, featureId, file.getAbsolutePath(), contentType, 
                        attachmentName == null ? file.getName() : attachmentName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        return result;
    }
    
    /**
     * Add an attachment to a feature.  The file must be accessible from the
     * local file system.  This is an asynchronous call which returns a future.
     * 
     * @param featureId the featureId to attach the file to
     * @param file the file to add to the attachment (must exist)
     * @param contentType the content-type of the file.
     * @param attachmentName a optional title of the attachment.  If null
     * the file name is used.
     * @param cb an optional call back to be notified when the file attachment 
     *        creation is complete.
     * @return return a future to monitor completion.  When complete
     *         the result can be accessed via Future.get();
     * @throws FileNotFoundException
     */
	public Future addAttachment(
			final long featureId,
			final File file,
			final String contentType,
			final String attachmentName,
			final CallbackListener<Long> cb) throws FileNotFoundException {
        // Stays null when the handle or index check fails, so callers then get no Future to wait
        // on.
        Future result = null;
        
        if (getHandle() != 0 && tableIndex != -1) {
        
            // Preconditions
            if (contentType == null || contentType.trim().isEmpty())
                throw new IllegalArgumentException("Content type cannot be null or empty.");
            
            if (file == null)
                throw new IllegalArgumentException("File cannot be null.");
            
            // Arguments are validated on the caller's thread, so bad input throws here rather than
            // through the Future.
            if (!file.exists())
                throw new FileNotFoundException("File cannot be found.");
            
            // On failure the callback receives onError and then onCallback(-1), and the Future
            // completes with -1 instead of throwing; on success onCallback receives the new
            // attachment OID.
            result =  TaskExecutors.executor.submit(new Callable<Long>() {

                public Long runAddAttachment() {
                    long result = 0;
                    try {
                        result = nativeAddAttachment(getGeodatabase().getHandle(), 
                                tableIndex, featureId, 
                                file.getAbsolutePath(), 
                                contentType, 
                                attachmentName == null ? file.getName() : attachmentName);
                    } catch (Exception e) {
                        result = -1;
                        if (cb != null) {
                            cb.onError(e);
                        }
                    }
                    
                    // Notify the listener of completion.
                    if (cb != null)
                        cb.onCallback(result);
                    
                    return result;
                }

                @Override
                public Long call() {
                    return runAddAttachment();
                }
            });
        }
        
        return result;
    }
	
	@Override
	public long addFeature(Feature f) {
	    // Remains -1 when the feature is null, the handle or index check fails, or the native
	    // insert returns no IDs.
	    long result = -1;
	    
        // Preconditions
        if (f != null && getHandle() != 0 && tableIndex != -1) {
            
            String json = null;
            
            try {
                // Sends a one-element features array with geometry, enclosed as {"features":
                // [...]}; the first returned ID is the new row's OID.
                json = featuresToJson(new Feature[] { f }, true, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            long[] rids = nativeAddFeature(getHandle(), tableIndex, json);
            
            if (rids != null)
                result = rids[0];
        }
        
        return result;
    }

    @Override
    public long[] addFeatures(List features) {
        // Null when the handle or index check fails; otherwise the IDs come straight from the
        // native insert. Null list entries are dropped during serialization.
        long[] result = null;
        
        // Preconditions
        if (getHandle() != 0 && tableIndex != -1) {
            String json = null;
            
            try {
                // toArray with an empty Feature array lets the list size the result array.
                Feature[] ff = (Feature[])features.toArray(new Feature[0]);
                json = featuresToJson(ff, true, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            result = nativeAddFeature(getHandle(), tableIndex, json);
        }
        
        return result;
    }

    /**
     * @return whether features can be created in this table.
     * 
     */
    public boolean canCreate() {
        // False without schema info; otherwise the create flag from the schema's capabilities.
        return layerServiceInfo == null ? false : 
                    layerServiceInfo.getCapabilities().isCreateSupported();
    }

    /**
     * @return the can delete
     * 
     */
    public boolean canDelete() {
        return layerServiceInfo == null ? false : 
            layerServiceInfo.getCapabilities().isDeleteSupported();
    }
    
    /**
     * @return the can delete
     * 
     */
    public boolean canDelete(long oid) {
        // Combines the table-wide delete capability with a native per-row check; the row check is
        // skipped when the capability is off.
        if (getHandle() != 0 && tableIndex != -1 && canDelete()) {
            return nativeCanDelete(getHandle(), tableIndex, oid);
        }
        else
            return false;
    }

    /**
     * @return the can update
     * 
     */
    public boolean canUpdate() {
        return layerServiceInfo == null ? false : 
            layerServiceInfo.getCapabilities().isUpdateSupported();
    }
    
    /**
     * @return the can update
     * 
     */
    public boolean canUpdate(long oid) {
        // Same pattern as canDelete(long): capability first, then the native per-row check.
        if (getHandle() != 0 && tableIndex != -1 && canUpdate()) {
            return nativeCanUpdate(getHandle(), tableIndex, oid);
        }
        else
            return false;
    }

    /**
     * @return whether this table allows geometry updates.
     * 
     */
    public boolean canUpdateGeometry() {
        return layerServiceInfo == null ? false : 
                        layerServiceInfo.isAllowGeometryUpdates();
    }
    
    /**
     * Builds a result over the single ID; creating its iterator runs the native ID check, so the
     * answer is whether that check kept the ID. getFeatures returns null when the handle or index
     * check fails, so this needs an open table.
     */
    public boolean checkFeatureExists(long oid) {
        Iterator i = getFeatures(new long[] { oid }).iterator();
        return i.hasNext();
    }
    
    /**
     * Normalizes out fields in place: null or empty becomes {"*"}; otherwise names are trimmed and
     * the object-id field appended unless already present or "*" is listed. E.g. {" name "} with
     * object-id field "objectid" becomes {"name","objectid"}. A null query is left alone.
     */
    protected void checkOutFields(QueryParameters query) {
        // A null out field list, is supposed to return all.
        if (query != null) {
        
            String[] fields = query.getOutFields();
            if (fields == null || fields.length == 0)
                query.setOutFields(new String[] { "*" } );
            else {
                List outFields = new ArrayList();
                // Process Out Fields
                for (String field : fields)
                    outFields.add(field.trim());
    
                String oidField = getObjectIdField();
                if (StringUtil.isNotEmpty(oidField) && !outFields.contains(oidField) &&
                    !outFields.contains("*"))
                    outFields.add(oidField);
                
                
                query.setOutFields((String[]) outFields.toArray(new String[] { }));
            }
        }
    }
    
    /**
     * Clear cached edits for this feature layer.
     */
    public void clearEdits() {
        
        // Reverts this table's pending edits natively; getGeodatabase().getHandle() is the same
        // value getHandle returns.
        if (getHandle() != 0 && tableIndex != -1) {
            nativeRevertChanges(getGeodatabase().getHandle(), tableIndex);
        }
    }
    
	/**
	 *  Create a new Feature for a given feature template. 
	 *    
	 *   @param template FeatureTemplate (null, or one without prototype, returns null).
	 *   @param geom Geometry of the feature
	 */
    public GeodatabaseFeature createFeatureWithTemplate (FeatureTemplate template, Geometry geom)
         throws TableException {
        
        return (template == null || template.getPrototype() == null) 
            ? null : new GeodatabaseFeature(template.getPrototype(), geom, this);
    }
    
    /**
	 *  Create a new Feature for a given feature type, using its first template. 
	 *    
	 *   @param type FeatureType (one without templates returns null).
	 *   @param geom Geometry of the feature
	 */
    public GeodatabaseFeature createFeatureWithType (FeatureType type, Geometry geom)
            throws TableException {
       
       // Only the first of the type's templates supplies the prototype, whatever the others hold.
       return (type.getTemplates().length <= 0) 
           ? null : new GeodatabaseFeature(type.getTemplates()[0].getPrototype(), geom, this);
   }
    
    /**
     * Create a default feature.
     */
    public GeodatabaseFeature createNewFeature() throws TableException {
        return new GeodatabaseFeature(null, null, this);
    }

    /**
     * Create a feature with the given attributes and geometry.
     */
    public GeodatabaseFeature createNewFeature(Map attr, Geometry geom) throws TableException {
        return new GeodatabaseFeature(attr, geom, this);
    }

    /**
     * Delete a single attachment.
     * 
     * @param featureId the feature to edit
     * @param attachId the attachment OID to remove
     * @param cb optional callback to monitor completion and errors
     * @return Future to monitor status
     */
	public Future deleteAttachment(final long featureId, final long attachId,
			final CallbackListener<Void> cb) {
        // On a native failure the callback gets onError and then onCallback(null) anyway, so
        // onCallback alone does not signal success; the Future completes normally either way.
        Future result = null;
        
        if (getHandle() != 0 && tableIndex != -1) {
    
            // Issue Async task.
            result =  TaskExecutors.executor.submit(new Callable<Void>() {

                public Void runDeleteAttachment() {
                    
                    try {
                        nativeDeleteAttachment(getGeodatabase().getHandle(), 
                                tableIndex, featureId, attachId);
                    } catch (Exception e) {
                        if (cb != null)
                            cb.onError(e);
                    }
                    
                    // Notify the listener of completion.
                    if (cb != null)
                        cb.onCallback(null);
                
                    return null;
                }

                @Override
                public Void call() {
                    return runDeleteAttachment();
                }
            });
        }
        
        return result;
    }
    
    /**
     * Delete a single attachment.
     * 
     * @param featureId the feature to edit
     * @param attachId the attachment OID to remove
     */
	public void deleteAttachment(final long featureId, final long attachId) {

        if (getHandle() != 0 && tableIndex != -1) {
            // Native failures propagate to the caller; nothing happens when the handle or index
            // check fails.
            nativeDeleteAttachment(getGeodatabase().getHandle(), tableIndex, featureId, attachId);
        }
    }
    
    /**
     * Delete a set of attachment from a given feature.
     * 
     * @param featureId the featureId to edit
     * @param attachIds the attachment IDs to remove
     * 
     * @param cb optional callback to monitor completion and errors
     * @return Future to monitor status
     */
    public Future deleteAttachments(final long featureId, final long[] attachIds,
            final CallbackListener<Void> cb) {
        // Deletes IDs in array order. An interrupt, checked before each ID, stops the loop and
        // leaves later attachments in place; the first native failure also stops it.
        // onCallback(null) follows in every case.
        Future result = null;
        
        // Issue Async task.
        if (getHandle() != 0 && tableIndex != -1)
            result =  TaskExecutors.executor.submit(new Callable<Void>() {

                public Void runDeleteAttachments() {

                    try {
                        for (long pid : attachIds) { 
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            nativeDeleteAttachment(getGeodatabase().getHandle(), 
                                    tableIndex, featureId, pid);
                        }
                    } catch (Exception e) {
                        if (cb != null)
                            cb.onError(e);
                    }
                    
                    // Notify the listener of completion.
                    if (cb != null)
                        cb.onCallback(null);
                
                    return null;
                }

                @Override
                public Void call() {
                    return runDeleteAttachments();
                }
            });
        
        return result;
    }
    
	/**
	 * Uses the same native batch delete as deleteFeatures, with a one-element array.
	 */
	@Override
	public void deleteFeature(long oid) {
        // Preconditions
        if (getHandle() != 0 && tableIndex != -1)
            nativeDeleteRows(getHandle(), tableIndex, new long[] { oid });
    }

    @Override
    public void deleteFeatures(long[] oids) {
        // Preconditions
        if (getHandle() != 0 && tableIndex != -1)
            nativeDeleteRows(getHandle(), tableIndex, oids);
    }
    
    /**
     * Identity is the parent geodatabase plus tableIndex, matching hashCode, so two objects for
     * the same index of the same geodatabase compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeodatabaseFeatureTable other = (GeodatabaseFeatureTable) obj;
        if (geodatabase == null) {
            if (other.geodatabase != null)
                return false;
        } else if (!geodatabase.equals(other.geodatabase))
            return false;
        if (tableIndex != other.tableIndex)
            return false;
        return true;
    }
 
    /**
     * Get the features added to the table.
     */
    public List getAddedFeatures() {

        // Requests inserted rows with values included and the -1 change token, then parses the
        // returned features JSON. Null when the handle or index check fails or native code returns
        // nothing.
        List result = null;
        if (getHandle() != 0 && tableIndex != -1) {
            String objectIds = nativeGetInsertedRows(getHandle(), tableIndex, true, 
                    getDefaultChangeToken());
        
            if (objectIds != null) {
                result = parseFeatures(objectIds);
            }
        }
        return result;
    }

    /**
     * Calls native code directly, without the handle or index check the list methods use.
     */
    public long getAddedFeaturesCount() {
        return nativeGetAddCount(getHandle(), tableIndex);
    }

    /**
     * @return the capabilities
     * 
     */
    public String getCapabilities() {
        // String form of the capabilities object; isEditable searches this same text.
        return layerServiceInfo == null 
                ? null : layerServiceInfo.getCapabilities().toString();
    }

    @Override
    public String getCopyright() {
       return layerServiceInfo == null ? null : layerServiceInfo.getCopyrightText();
    }
    
    /**
     * @return the definition expression
     */
    public String getDefaultDefinitionExpression() {
        return layerServiceInfo == null ? null : layerServiceInfo.getDefinitionExpression();
    }
    
    /**
     * Get the features deleted from the table.
     */
    public List getDeletedFeatures() {

        // Same flow as getAddedFeatures, but for deleted rows.
        List result = null;
        if (getHandle() != 0 && tableIndex != -1) {
            String objectIds = nativeGetDeletedRows(getHandle(), tableIndex, true, 
                getDefaultChangeToken());
        
            if (objectIds != null) {
                result = parseFeatures(objectIds);
            }
        }
        return result;
    }

    public long getDeletedFeaturesCount() {
        return nativeGetDeleteCount(getHandle(), tableIndex);
    }

    /**
     * @return the description
     * 
     */
    public String getDescription() {
        return layerServiceInfo == null ? null : layerServiceInfo.getDescription();
    }
    
    /**
     * @return the display field
     * 
     */
    public String getDisplayField() {
        return layerServiceInfo == null ? null : layerServiceInfo.getDisplayField();
    }
    
    /**
     * @return the edit fields info of the layer service info.
     */
    public EditFieldsInfo getEditFieldsInfo() {
        return layerServiceInfo == null ? null :
            layerServiceInfo.getEditFieldsInfo();
    }
    
    /**
     * Get who created or last edited a feature and when.
     * 
     * @param f the feature
     * @param type EDIT for editor info, otherwise creator info
     * @return the edit info, or null if there is none
     */
    public EditInfo getEditInfo(GeodatabaseFeature f, EditInfo.ACTION_TYPE type) {
        // Long.MIN_VALUE marks that no date was found; it decides below whether any EditInfo
        // exists. E.g. an editor value of "" and no date field gives null, while a date alone
        // gives EditInfo(null, date, type).
        String editedBy = null;
        long editedDate = Long.MIN_VALUE;
        
        EditInfo result = null;
        
        // Verify call is valid.
        if (layerServiceInfo != null &&
            editFieldsInfo != null) {
            
            // EDIT reads the editor and edit-date fields; every other action type reads the
            // creator and creation-date fields. Fields the schema does not name are skipped.
            switch (type) {
                case EDIT: 
                    // Set EditedBy/On
                    if (editFieldsInfo.getEditorField() != null)
                        editedBy = (String) f.getAttributeValue(editFieldsInfo.getEditorField());
                    
                    if (editFieldsInfo.getEditDateField() !=null)
                        editedDate = TimeConverter.toMillis(f.getAttributeValue(editFieldsInfo.getEditDateField()));
                    break;
                default:
                    // Set CreatedBy/On
                    if (editFieldsInfo.getCreatorField() != null)
                        editedBy = (String) f.getAttributeValue(editFieldsInfo.getCreatorField());
                    
                    if (editFieldsInfo.getCreationDateField() != null)
                        editedDate = TimeConverter.toMillis(f.getAttributeValue(editFieldsInfo.getCreationDateField()));
                    break;
            }
            
            // Only create and non-empty edit info if there was some value.
            if ( (editedBy != null && editedBy.length() != 0) ||
                 editedDate != Long.MIN_VALUE)
                result = new EditInfo (editedBy, editedDate, type) ;
        }
        
        return result;
    }

    
    /**
     * Get the list of editable fields.
     * 
     * @return an ordered list of editable Field objects.
     */
    public List getEditableAttributeFields() {
        // Keeps schema order and filters on Field.isEditable; null without schema info, an empty
        // list when no field is editable.
        List result = null;
        
        if (layerServiceInfo != null) {
            result = new ArrayList();
            for (Field f : layerServiceInfo.getFields()) {
                if (f.isEditable())
                    result.add(f);
            }
        }
        
        return result;
    }
    
	@Override
	public Envelope getExtent() {
	    Envelope result = null;
	
	    if (getHandle() != 0 && tableIndex != -1) {
	        // The four native values are passed in order to Envelope(xmin, ymin, xmax, ymax); a
	        // null array or any other length yields null.
	        double[] coords = nativeGetExtent(getHandle(), tableIndex);
	        if (coords != null && coords.length == 4)
	            result = new Envelope(coords[0], coords[1], coords[2], coords[3]);
	    }
    
        return result;
    }

	@Override
	public Feature getFeature(long id) {
	    // No target spatial reference, so the feature keeps the table's coordinates and, through
	    // loadFeature's null field list, all attributes.
	    return getFeature(id, null);
    }

    public Feature getFeature(long oid, SpatialReference sr) {
        return loadFeature(oid, sr, null);
    }

    /**
     * @return the FeatureServiceLayerId
     */
    public int getFeatureServiceLayerId() {
        return layerServiceInfo == null ? -1 : layerServiceInfo.getId();
    }

    /**
     * @return the feature service layer name
     */
    public String getFeatureServiceLayerName() {
        return layerServiceInfo == null ? null : layerServiceInfo.getName();
    }
    
    /**
     * @return the FeatureTemplates
     */
    public List getFeatureTemplates() {
        return layerServiceInfo == null ? null : layerServiceInfo.getTemplates() ;
    }

    public FeatureType getFeatureType(String typeId) {
        return layerServiceInfo == null ? null : layerServiceInfo.getSubType(typeId);
    }

    public List getFeatureTypes() {
        return layerServiceInfo == null ? null :
            Arrays.asList(layerServiceInfo.getSubTypes());
    }

    @Override
    public FeatureResult getFeatures(long[] ids) {
        // Returns a lazy result over the given IDs with every schema field and no projection; the
        // IDs are checked natively only when iterator() is called. Null when the handle or index
        // check fails.
        return getHandle() != 0 && tableIndex != -1 ?
                new GeodatabaseFeatureResult(this, 
                        this,
                        ids,
                        null,
                        getDisplayField(),
                        getObjectIdField(),
                        getFields()) : null;
    }

	/**
	 * The name is lowercased before the schema lookup; null without schema info.
	 */
	@Override
	public Field getField(String name) {
	    // Field names should always be lower case.
        return layerServiceInfo != null ? layerServiceInfo.getField(name.toLowerCase()) : null;
    }
    
	@Override
	public List getFields() {
	    // Arrays.asList gives a fixed-size view backed by the schema's field array.
	    return layerServiceInfo != null ? Arrays.asList(layerServiceInfo.getFields()) : null;
    }
    /**
     * @return the GlobalIdField
     */
    public String getGlobalIdField() {
        String result = null;
        
        // The global-id field name comes from native code, not from the parsed schema.
        if (getHandle() != 0 && tableIndex != -1) 
            result = nativeGetGlobalId(getGeodatabase().getHandle(), tableIndex);
        
        return result;
    }

    /**
     * @return the geodatabase object that is the parent of this table.
     */
    public Geodatabase getGeodatabase() {
        return geodatabase;
    }

    /**
    * @return the geometryType
    * 
    */
   public Geometry.Type getGeometryType() {
       return layerServiceInfo == null ? Type.UNKNOWN : layerServiceInfo.getGeometryType();
   }
   
    /**
     * @return the native handle of the parent geodatabase.
     */
    protected long getHandle() {
        // Reads the parent's handle on every call rather than caching it; the checks throughout
        // treat 0 as no open geodatabase.
        return geodatabase.getHandle();
    }


    /**
     * The service info for this feature layer.
     */
    public LayerServiceInfo getLayerServiceInfo() {
        return layerServiceInfo;
    }

    @Override
    public long getNumberOfFeatures() {
        // -1 marks a failed handle or index check, distinct from an empty table's 0.
        return getHandle() != 0 && tableIndex != -1 ? nativeGetRowCount(getGeodatabase().getHandle(),tableIndex) : -1;
    }

    public String getObjectIdField() {
        String result = null;
        
        // Fetched natively on each call; parseFeature, checkOutFields and every query result call
        // this.
        if (getHandle() != 0 && tableIndex != -1) 
            result = nativeGetRowId(getGeodatabase().getHandle(), tableIndex);
        
        return result;
    }

    /**
     * @return the ownership based access control of the layer service info.
     */
    public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
        return layerServiceInfo == null
                ? null : layerServiceInfo.getOwnershipBasedAccessControlForFeatures();
    }
    
    /**
     * Linear search by relationship id; null when relationships is null or none matches.
     */
    protected Relationship getRelationship(int id) {
        if (getRelationships() != null) {
            for (Relationship r : (List<Relationship>) getRelationships()) 
               if (r.getId() == id)
                   return r;
        }
        return null;
    }


    /**
     * * @return Relationship Descriptions
     */
    public List getRelationships() {
        return relationships;
    }

	@Override
	public SpatialReference getSpatialReference() {
	    SpatialReference result = null;
	    
	    // Only the handle is checked here, not tableIndex; a native id of 0 or less is treated as
	    // no spatial reference.
	    if (getHandle() != 0) {
            int srid = nativeGetSpatialReference(getHandle(), tableIndex);
            if (srid > 0)
                result = SpatialReference.create(srid);
	    }
        return result;
    }
	
    @Override
    public String getTableName() {
        return layerServiceInfo == null ? null : layerServiceInfo.getName();
    }

    /**
     * @return the TypeIdField
     */
    public String getTypeIdField() {
        return layerServiceInfo == null ? null : layerServiceInfo.getTypeIdField();
    }
    
    
    /**
     * Get the features updated in the table.
     */
    public List getUpdatedFeatures() {

        List result = null;
        // Same flow as getAddedFeatures, but for changed rows.
        if (getHandle() != 0 && tableIndex != -1) {
            String objectIds = nativeGetChangedRows(getHandle(), tableIndex, true,
                    getDefaultChangeToken());
        
            if (objectIds != null) {
                result = parseFeatures(objectIds);
            }
        }
        return result;
    }
    
    public long getUpdatedFeaturesCount() {
        return nativeGetUpdateCount(getHandle(), tableIndex);
    }
    
    public boolean hasAttachments() {
        // False without touching native code when the handle or index check fails.
        return getHandle() != 0 && tableIndex != -1 ?
                nativeAttachmentsEnabled(getHandle(), tableIndex) : false;
    }
    
    @Override
    public boolean hasGeometry() {
        // The negation of nativeIsTable; no handle or index check runs before the native call.
        return !nativeIsTable(getHandle(), tableIndex);
    }

    @Override
    public int hashCode() {
        // Combines the geodatabase hash and tableIndex with multiplier 31, consistent with equals;
        // e.g. hash 5 and index 2 give (31*1+5)*31+2 = 1118.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((geodatabase == null) ? 0 : geodatabase.hashCode());
        result = prime * result + tableIndex;
        return result;
    }
 
	/**
	 * @param query the query parameters
	 * @return whether the query asks for statistics
	 */
	protected boolean isAggregateQuery(QueryParameters query) {
        // Any non-empty out-statistics array sends the query to queryAggregateStatistics instead
        // of the OID path.
        return query != null && 
                query.getOutStatistics() != null &&
                query.getOutStatistics().length > 0;
	}

	/**
     * @return the allowGeometryUpdates
     */
    public boolean isAllowGeometryUpdates() {
        return canUpdateGeometry();
    }

    @Override
    public boolean isEditable() {
        // Case-insensitive substring test for "editing" on the capabilities text, independent of
        // the create, update and delete flags.
        return layerServiceInfo == null ? false :
            layerServiceInfo.getCapabilities().toString().toLowerCase().contains("editing");
    }
    
    /**
     * Returns the new attachment's OID; callers pass the parent geodatabase's handle first.
     */
    native long nativeAddAttachment(long mapServer, int id, long objectID, String filePath, String contentType,
            String mediaName);
    
    // Return newly inserted RowIDs
    // We pass row updates as a json array 
    native long[] nativeAddFeature(long featureTableHdl, int rowid, String jfeatures);
    
    native boolean nativeAttachmentsEnabled(long featureTableHdl, int rowid);
    
    native boolean nativeCanDelete(long featureTableHdl, int rowid, long objectId);
    
    native boolean nativeCanUpdate(long featureTableHdl, int rowid, long objectId);
	
    /**
     * Returns the subset that GeodatabaseFeatureIterator walks; its length becomes the iterator's
     * count and decides checkFeatureExists.
     */
    native long[] nativeCheckIDs(long featureTableHdl, int rowid, long[] ids);
	
	native void nativeDeleteAttachment(long mapServer, int id, long objectID,
			long attachHdl);
	
	native void nativeDeleteRows(long featureTableHdl, int rowid, long[] ids);
	
	native long nativeGetAddCount(long featureTableHdl, int rowid);
	
	native String nativeGetAttributes(long featureTableHdl, int rowid, long objectID, String[] outFields); 
	
	native String nativeGetChangedRows(long featureTableHdl, int rowid, boolean includeValues, long token);

	native long nativeGetDeleteCount(long featureTableHdl, int rowid);
	
	native String nativeGetDeletedRows(long featureTableHdl, int rowid, boolean includeValues, long token);
	
	native double[] nativeGetExtent(long featureTableHdl, int rowid);
	
	/**
	 * Shape bytes decoded by loadFeature; a null return is treated as a row without geometry.
	 */
	native byte[] nativeGetGeometry(long featureTableHdl, int rowid, long oid);
	
	native String nativeGetGlobalId(long featureTableHdl, int rowid);
	
	native String nativeGetInsertedRows(long featureTableHdl, int rowid, boolean includeValues, long token);

	native long nativeGetRowCount(long featureTableHdl, int rowid);
	
	native String nativeGetRowId(long featureTableHdl, int rowid);
	
	native String nativeGetSchema(long featureTableHdl, int rowid);
	
	/**
	 * Spatial reference id; getSpatialReference treats values of 0 or less as none.
	 */
	native int nativeGetSpatialReference(long featureTableHdl, int rowid);
	
	native long nativeGetUpdateCount(long featureTableHdl, int rowid);

	native boolean nativeIsTable(long mapServer, int id);
	
	native String nativeQueryAttachmentInfos(long mapServer, int id, long objectID);
	
	native byte[] nativeRetrieveAttachment(long mapServer, int id, long objectID,
			long attachHdl);
	
	native void nativeRevertChanges(long featureTableHdl, int rowid);
	
	native void nativeUpdateAttachment(long mapServer, int id, long objectID, 
			long attachHdl, String filePath, String contentType, String mediaName);
	
	native void nativeUpdateAttributes(long featureTableHdl, int rowid, long objectID, String jfeatures);
	
	native void nativeUpdateGeometry(long featureTableHdl, int rowid, long objectID, byte[] buf);

	/**
	 * Parses the native JSON array of attachment infos; null when native code returns null or the
	 * text is not an array. The parser is advanced once when it has no current token, so it sits
	 * on the array start whichever way createParser leaves it.
	 */
	protected List queryAttachmentInfos(long objectID) throws IOException {
        String attachmentJson = nativeQueryAttachmentInfos(getGeodatabase().getHandle(), tableIndex, objectID);
        
        List attachmentListInfos = null;
        
        if (attachmentJson != null) {
            JsonParser jp = JsonUtil.createParser(attachmentJson);
            
            JsonToken t = jp.getCurrentToken();
            if (t == null)
                t = jp.nextToken();
            
            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                attachmentListInfos = new ArrayList();
                
                // Gather ids list.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    AttachmentInfo info = AttachmentInfo.fromJson(jp);
                    attachmentListInfos.add(info);
                }
            }
        }
        
        return attachmentListInfos;
    }

   /**
    * Query for a list of attachment info.
    * 
    * @param objectId of the the feature
    * @param cb the callback to monitor ayncness
    * @return Future to monitor completion status.
    */
    public Future queryAttachmentInfos(final long objectId,
            final CallbackListener<List> cb) {
        
        // On success the task yields the info list, or an empty list when native code returns
        // null. On failure with a callback, onError and then onCallback(empty list) run and the
        // Future yields that list; without a callback the exception reaches Future.get.
        Future result = null;
        
        if (getHandle() != 0 && tableIndex != -1) {
        
            // Issue Async task.
            result =  TaskExecutors.executor.submit(new Callable<List>() {

                public List runQueryAttachmentInfos() throws IOException {
                    List result = new ArrayList();
                    List attachmentInfos;

                    try {
                        attachmentInfos = queryAttachmentInfos (objectId);
                        if (attachmentInfos != null)
                            result = attachmentInfos;
                        
                        if (cb != null)
                            cb.onCallback(result);
                        
                    } catch (Exception e) {
                        attachmentInfos = result;
                        if (cb != null) {
                            cb.onError(e);
                            cb.onCallback(attachmentInfos);
                        }
                        else
                            throw e;
                    }
                    
                    return attachmentInfos;
                }

                @Override
                public List call() throws IOException {
                    return runQueryAttachmentInfos();
                }
            });
        }
        
        return result;
    }

    @Override
    public Future queryFeatures(final QueryParameters query,
            final CallbackListener<FeatureResult> cb) {
        
        // Out fields are normalized on the caller's thread before submission, so the query object
        // is modified even if the task never runs.
        checkOutFields(query);
        
        // Issue Async task.
        Future result =  TaskExecutors.executor.submit(new Callable<FeatureResult>() {

            public FeatureResult runQueryFeatures() throws InterruptedException {
                FeatureResult result = null;

                try {
                    // An interrupt set before work begins makes the task fail at once with
                    // InterruptedException instead of querying.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
    
                    result = queryFeaturesInner(query);
                } catch (Exception e) {
                    if (cb != null)
                        cb.onError(e);
                    
                    throw e;
                } finally {
                    if (cb != null)
                        cb.onCallback(result);
                }
                
                return result;
            }

            @Override
            public FeatureResult call() throws InterruptedException {
                return runQueryFeatures();
            }
        });
 
        return result;
    }

    /**
     * Statistics queries take the aggregate path; all others take the lazy OID path.
     */
    protected FeatureResult queryFeaturesInner(QueryParameters query) {
           FeatureResult result = null;        
           if (isAggregateQuery(query))
                result = queryAggregateStatistics(query);
            else
                result = queryFeaturesLocal(query);
           return result;
    }

    @Override
    public Future queryIds(final QueryParameters query,
            final CallbackListener<long[]> cb) {
        // Issue Async task.
        Future result =  TaskExecutors.executor.submit(new Callable<long[]>() {

            public long[] runQueryIds() throws InterruptedException {
                long[] result = null;
                
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
    
                    result = LocalGDBUtil.nativeQueryIds(getHandle(), tableIndex, query.toJSON());
                } catch (Exception e) {
                    if (cb != null)
                        cb.onError(e);
                    
                    throw e;
                } finally {
                    if (cb != null)
                        cb.onCallback(result);
                }
                            
                return result;
            }

            @Override
            public long[] call() throws InterruptedException {
                return runQueryIds();
            }
        });
 
        return result;
    }
    
    public Future queryRelated(final RelatedQueryParameters query,
            final CallbackListener<Map<Long, FeatureResult>> cb) {
        
        // Issue Async task.
        Future result =  TaskExecutors.executor.submit(new Callable<Map<Long, FeatureResult>>() {

            public Map<Long, FeatureResult> runRelatedQuery() {
                Map<Long, FeatureResult> result = null;
                
                try {
                    result = queryRelatedLocal(query);
                } catch (Exception e) {
                    result = Collections.emptyMap();
                    if (cb != null)
                        cb.onError(e);
                    
                    throw e;
                } finally {
                    if (cb != null)
                        cb.onCallback(result);
                }
                
                return result;
            }

            @Override
            public Map<Long, FeatureResult> call() {
                return runRelatedQuery();
            }
        });
 
        return result;
	}
    
	/**
	 * Throws RuntimeException when this table has no relationship with the requested id. The
	 * native related-ID query is then parsed into per-OID results over the related table, and a
	 * null parse becomes an empty map.
	 */
	protected Map queryRelatedLocal(RelatedQueryParameters query) {
	    Map result = null;
        
        // Get relationship for this query.
        Relationship r = getRelationship(query.getRelationshipId());
        if (r == null)
            throw new RuntimeException("Relationship ID does not exist.");
        
        // Execute the query on the local GBD
        String res = LocalGDBUtil.nativeRelatedQueryIds(getHandle(), tableIndex, query.toJSON());
    
        result = parseRelatedRecordGroups(res, r.getRelatedTable(), query.getOutSpatialReference());
        
        return result == null ? Collections.emptyMap() : result;
	}

    
	/**
	 * Wraps the native bytes in a stream, or returns null when native code returns none; unlike
	 * the asynchronous wrapper, it runs no handle or index check.
	 */
	protected ByteArrayInputStream retrieveAttachment(long objectID, long attachID) {
        ByteArrayInputStream result = null;
        
        byte[] imageData = nativeRetrieveAttachment(getGeodatabase().getHandle(), 
                tableIndex, objectID, attachID);
        
        if (imageData != null)
            result = new ByteArrayInputStream(imageData);

        return result;
    }

    /**
     * onCallback receives the stream only on success; on failure with a callback, onError fires
     * and the Future yields null, while without a callback the exception reaches Future.get.
     */
    public Future retrieveAttachment(final long objectId,
            final long attachID, final CallbackListener<InputStream> cb) {

        Future result = null;
        
        if (getHandle() != 0 && tableIndex != -1) {
        
            // Issue Async task.
            result =  TaskExecutors.executor.submit(new Callable<InputStream>() {

                public InputStream runRetrieveAttachment() {
                    ByteArrayInputStream result = null;
                    try {

                       result = retrieveAttachment(objectId, attachID);

                        if (cb != null)
                            cb.onCallback(result);
                        
                    } catch (Exception e) {
                        if (cb != null) {
                            cb.onError(e);
                            result = null;
                        }
                        else
                            throw e;
                    }
                    
                    return result;
                }

                @Override
                public InputStream call() {
                    return runRetrieveAttachment();
                }
            });
        }
        
        return result;
    }
   

    
    /**
     * @throws TableException 
     * 
     */
    protected void testAllowGeometryUpdates() throws TableException {
        // Also throws when there is no schema, because canUpdateGeometry is false then.
        if (!isAllowGeometryUpdates())
            throw new TableException(geometryUpdateMessage);
    }

    @Override
    public String toString() {
        return "GeodatabaseFeatureTable [Name=" 
            + getTableName()
            + ", ID=" + getFeatureServiceLayerId()
            + ", geodatabase=" + geodatabase
            + "]";
    }

    /**
     * Update an existing attachment.
     * 
     * @param featureId.
     * @param attachId the oid of the attachment that will be updated
     * @param file the new attachment data.
     * @param contentType the new attachments contentType
     * @param mediaName the  new media name/title for the attachment
     * @param cb The asynch callback, used to monitor completion.
     * @return Future to monitor completion status.
     * @throws FileNotFoundException 
     */
	public Future updateAttachment(final long featureId, final long attachId,
			final File file, final String contentType, final String mediaName,
			final CallbackListener<Void> cb) throws FileNotFoundException {

        // Unlike addAttachment, file, contentType and mediaName may each be null and are passed to
        // native code as null; only blank strings and missing files are rejected, before
        // submission.
        Future result = null;

        if (getHandle() != 0 && tableIndex != -1) {
            
            // Check parameters
            if (contentType != null && contentType.trim().isEmpty())
                throw new IllegalArgumentException("Content type cannot be empty.");
            
            if (mediaName != null && mediaName.trim().isEmpty())
                throw new IllegalArgumentException("File name cannot be empty.");
            
            if (file != null && !file.exists())
                throw new FileNotFoundException("File cannot be found.");

            // Issue task.
            result = TaskExecutors.executor.submit(new Callable<Void>() {
                
                public Void runUpdateAttachment() {
                    
                    // As in deleteAttachment, onCallback(null) follows onError, and the Future
                    // completes normally.
                    try {
                        nativeUpdateAttachment(getGeodatabase().getHandle(),
                                tableIndex, featureId, attachId,
                                file == null ? null : file.getAbsolutePath(), 
                                contentType, mediaName);
                    } catch (Exception e) {
                        if (cb != null)
                            cb.onError(e);
                    }
                    
                    // Notify the listener of completion.
                    if (cb != null)
                        cb.onCallback(null);
                    
                    return null;
                }

                @Override
                public Void call() {
                    return runUpdateAttachment();
                }
            });
        }
        return result;
    }
	
    /**
     * Update an existing attachment.
     * 
     * @param featureId the feature owning the attachment
     * @param attachId the oid of the attachment that will be updated
     * @param file the new attachment data.
     * @param contentType the new attachments contentType
     * @param mediaName the  new media name/title for the attachment
     * @throws FileNotFoundException 
     */
	public void updateAttachment(final long featureId, final long attachId,
			final File file, final String contentType, final String mediaName) throws FileNotFoundException {

        // Same checks as the asynchronous version, but native failures propagate directly to the
        // caller.
        if (getHandle() != 0 && tableIndex != -1) {
            
            // Check parameters
            if (contentType != null && contentType.trim().isEmpty())
                throw new IllegalArgumentException("Content type cannot be empty.");
            
            if (mediaName != null && mediaName.trim().isEmpty())
                throw new IllegalArgumentException("File name cannot be empty.");
            
            if (file != null && !file.exists())
                throw new FileNotFoundException("File cannot be found.");

            nativeUpdateAttachment(getGeodatabase().getHandle(), tableIndex, featureId, attachId, 
                    file == null ? null : file.getAbsolutePath(), 
                    contentType, mediaName);
        }
    }
    
	/**
	 * Geometry-only update through the Feature overload, with null attributes.
	 */
	public void updateFeature(long rowid, Geometry updatedGeom) throws TableException {
        updateFeature(rowid,  new GeodatabaseFeature(null, updatedGeom, this));
    }
	
	@Override
	public void updateFeature(long rowid, Feature f) throws TableException{
	    // Preconditions
	    if (getHandle() != 0 && tableIndex != -1) {
    		// Geometry is written first as shape bytes, after checking the schema allows geometry
    		// edits; a disallowed geometry throws TableException before anything is written.
    		if (f.getGeometry() != null) {
    		    testAllowGeometryUpdates();
    		    
    		    byte[] buf = GeometryEngine.geometryToEsriShape(f.getGeometry());
    		    nativeUpdateGeometry(getHandle(), tableIndex, rowid, buf);
    		}
    		
            String json = null;
            
            try {
                // Attributes are serialized without geometry, since the geometry already went
                // through the shape call above.
                json = featuresToJson(new Feature[] { f }, false, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            nativeUpdateAttributes(getHandle(), tableIndex, rowid, json);
	    }
    }
    
    public void updateFeature(long rowid, Map attr) throws TableException {
        updateFeature(rowid, new GeodatabaseFeature(attr, null, this));
    }
    
    public void updateFeature(long rowid, Map attr, Geometry updatedGeom) throws TableException {
         updateFeature(rowid, new GeodatabaseFeature(attr, updatedGeom, this));
    }

    @Override
    public void updateFeatures(long[] oids, List features) throws TableException {
        // Pairs oids[i] with features.get(i), so the list needs at least oids.length entries. Each
        // row is written geometry first, then attributes, before the next; a TableException or
        // serialization failure midway leaves earlier rows updated.
        if (getHandle() != 0 && tableIndex != -1) {
            for (int i = 0; i != oids.length; ++i) {
        		Geometry geom = ((Feature)features.get(i)).getGeometry();
        		if (geom != null) {
    			    testAllowGeometryUpdates();
    			    
    			    byte[] buf = GeometryEngine.geometryToEsriShape(geom);
    			    nativeUpdateGeometry(getHandle(), tableIndex, oids[i], buf);
        		}
        		
                String json = null;
                
                try {
                   json = featuresToJson(new Feature[] { (Feature) (features.get(i)) }, false, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                nativeUpdateAttributes(getHandle(), tableIndex, oids[i], json);
    		}
        }
    }
}
