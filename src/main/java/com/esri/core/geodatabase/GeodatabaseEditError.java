/*
 * Holds one edit that a sync reported as refused and reads it from the server's JSON. fromJson
 * maps each member onto the constructor's arguments, substituting -1 for missing ids and null for
 * missing text. It then sets the attachment flag separately, because the constructor has no
 * parameter for it. Apart from that flag, instances never change after construction, so the
 * getters only return what was read or passed in.
 */
package com.esri.core.geodatabase;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriServiceException;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * An edit of a feature or attachment that the service refused: the local and service ids of the
 * row, the operation, the service's error, and the layer id and name of the table.
 */
public class GeodatabaseEditError {

    public enum EditOperation {
        ADD, UPDATE, DELETE
    }

    private final long objectId;
    private final String globalId;
    private final long serviceObjectId;
    private final String serviceGlobalId;
    private final EditOperation editOperation;
    private final EsriServiceException error;
    private final int layerId;
    private final String tableName;
    /**
     * This field is neither final nor a constructor argument, and only fromJson sets it, so an
     * error built with the public constructor always reports false.
     */
    private boolean attachment;

    public GeodatabaseEditError(long objectId, String globalId, long serviceObjectId, String serviceGlobalId,
            EditOperation editOperation, EsriServiceException error, int layerId, String tableName) {
        this.objectId = objectId;
        this.globalId = globalId;
        this.serviceObjectId = serviceObjectId;
        this.serviceGlobalId = serviceGlobalId;
        this.editOperation = editOperation;
        this.error = error;
        this.layerId = layerId;
        this.tableName = tableName;
    }

    /**
     * Reads {"layerId","tableName","objectId","globalId","serviceObjectId","serviceGlobalId",
     * "editOperation":"ADD"|"UPDATE"|"DELETE","isAttachment","error":{"code","description"}}, as a
     * sync's server delta lists them; null for a value that is no object. The parser is left at its
     * end.
     */
    public static GeodatabaseEditError fromJson(JsonParser parser) throws IOException {
        JsonNode json = JsonUtil.readNode(parser);
        if (json == null || !json.isObject())
            return null;
        // path never returns null; a missing member gives a node whose isObject is false, so no
        // exception is built and the error stays null.
        JsonNode error = json.path("error");
        // EditOperation.valueOf matches the enum names exactly, so text such as "add" or "INSERT"
        // throws IllegalArgumentException rather than giving null.
        String operation = json.path("editOperation").getTextValue();
        // asLong(-1) and asInt(-1) give -1 for absent or non-numeric ids, e.g. a delta with no
        // serviceObjectId yields -1; an error object without a code gets asInt's default of 0.
        GeodatabaseEditError result = new GeodatabaseEditError(json.path("objectId").asLong(-1),
                json.path("globalId").getTextValue(), json.path("serviceObjectId").asLong(-1),
                json.path("serviceGlobalId").getTextValue(), operation == null ? null : EditOperation.valueOf(operation),
                error.isObject() ? new EsriServiceException(error.path("code").asInt(), error.path("description").getTextValue())
                        : null, json.path("layerId").asInt(-1), json.path("tableName").getTextValue());
        result.attachment = json.path("isAttachment").asBoolean();
        return result;
    }

    public long getObjectId() {
        return objectId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public long getServiceObjectId() {
        return serviceObjectId;
    }

    public String getServiceGlobalId() {
        return serviceGlobalId;
    }

    public EditOperation getEditOperation() {
        return editOperation;
    }

    public EsriServiceException getError() {
        return error;
    }

    public int getLayerId() {
        return layerId;
    }

    public String getTableName() {
        return tableName;
    }

    /** True for an error of an attachment edit read from a sync's server delta. */
    public boolean isAttachment() {
        return attachment;
    }
}
