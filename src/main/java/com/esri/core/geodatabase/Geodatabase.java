/*
 * Wraps a native geodatabase held through a long handle. Every operation passes the handle to a
 * native method, and Java keeps only the path and a cache of table objects. Tables are created
 * lazily for each service layer id and then reused. The sync methods cover the steps of a round
 * trip: writing local edits to a client delta, storing the sync state and acknowledging the
 * upload, and applying a server delta. The sync state crosses the native boundary as JSON.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A geodatabase file of the local store: its feature tables, one per service layer id, made from
 * the layers' JSON, and its sync state when it was generated from a sync-enabled service.
 */
public class Geodatabase {

    private final String path;
    /**
     * Zero means closed: dispose sets it to zero, and the constructor rejects a zero handle.
     */
    private long handle;
    /**
     * Caches only the tables already handed out, keyed by layer id. It is filled lazily under the
     * lock of getGeodatabaseFeatureTableByLayerId.
     */
    private final Map<Integer, GeodatabaseFeatureTable> tables = new TreeMap<Integer, GeodatabaseFeatureTable>();

    /**
     * Opens the geodatabase file at the path, or creates an empty one there.
     *
     * @throws RuntimeException when the store cannot open or create the file
     */
    public Geodatabase(String path) {
        this.path = path;
        handle = nativeOpen(path);
        // A zero handle from the native open is the failure signal.
        if (handle == 0)
            throw new IllegalArgumentException("Cannot open the geodatabase " + path);
    }

    /** Opens or creates the file and adds the table of the service layer (see addService). */
    Geodatabase(String layerJson, String baseServiceUrl, String path, SpatialReference sr,
            UserCredentials credentials) {
        // The file is opened first because addService needs the handle.
        this(path);
        addService(layerJson, baseServiceUrl, sr);
    }

    /** The folder temporary geodatabases are made in. */
    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    long getHandle() {
        return handle;
    }

    public String getPath() {
        return path;
    }

    /**
     * Adds the table of a service layer, made from its JSON, under the layer's id. Its spatial
     * reference is sr, or with null the one of the layer's extent.
     */
    void addService(String layerJson, String baseServiceUrl, SpatialReference sr) {
        // The spatial reference is sent by its wkid, and a null reference is sent as 0.
        nativeAddService(handle, layerJson, baseServiceUrl, sr == null ? 0 : sr.getID());
    }

    boolean hasTable(int layerId) {
        // Scans the native table ids on every call, so each lookup costs one native call plus a
        // pass over the tables.
        for (int index : nativeGetTableIndexes(handle))
            if (index == layerId)
                return true;
        return false;
    }

    /** The tables of the geodatabase, in layer id order. */
    public List<GeodatabaseFeatureTable> getGeodatabaseTables() {
        List<GeodatabaseFeatureTable> result = new ArrayList<GeodatabaseFeatureTable>();
        // Goes through the cached lookup, so repeated calls return the same table objects.
        for (int index : nativeGetTableIndexes(handle))
            result.add(getGeodatabaseFeatureTableByLayerId(index));
        return result;
    }

    /** The table of the service layer id; null when the geodatabase has none. */
    public synchronized GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(int layerId) {
        GeodatabaseFeatureTable table = tables.get(layerId);
        // Synchronized so that two threads asking for the same id share one table object. Ids the
        // native store lacks are not cached, so each such call asks the store again.
        if (table == null && hasTable(layerId)) {
            table = new GeodatabaseFeatureTable(layerId, this);
            tables.put(layerId, table);
        }
        return table;
    }

    /** The user and realm the store writes into the edit tracking fields of edited rows. */
    void setUserAndRealm(String user, String realm) {
        nativeSetUserAndRealm(handle, user, realm);
    }

    /** Closes the file; the geodatabase and its tables cannot be used afterwards. */
    public void dispose() {
        if (handle != 0)
            nativeClose(handle);
        // Zeroed on every call, so a second dispose skips nativeClose.
        handle = 0;
    }

    /** True for a geodatabase generated from a sync-enabled service. */
    public boolean isSyncEnabled() {
        return nativeGetSyncParameters(handle) != null;
    }

    /** The sync state of the geodatabase; null when it is not sync enabled. */
    public SyncGeodatabaseParameters getSyncParameters() {
        String json = nativeGetSyncParameters(handle);
        try {
            // Parse errors surface as IllegalStateException because the method declares no checked
            // exceptions.
            return json == null ? null : SyncGeodatabaseParameters.fromJson(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setSyncParameters(SyncGeodatabaseParameters parameters) {
        try {
            // A null parameters argument throws NullPointerException; toJson failures become
            // IllegalStateException.
            nativeSetSyncParameters(handle, parameters.toJson());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when a table has feature edits not yet uploaded. */
    public boolean hasLocalEdits() {
        return nativeHasLocalEdits(handle);
    }

    /** Writes the feature edits not yet uploaded, with the sync state, to a client delta file. */
    public void createClientDelta(String deltaPath) throws IOException {
        // The file is created or truncated, the delta text is written as UTF-8, and the stream is
        // closed even if writing fails.
        try (OutputStream out = new FileOutputStream(deltaPath)) {
            out.write(nativeCreateClientDelta(handle).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the sync state and takes the uploaded edits as the rows' own. */
    public void acknowledgeUpload(SyncGeodatabaseParameters parameters) {
        // If storing the state throws, the upload is not acknowledged.
        setSyncParameters(parameters);
        nativeAcknowledgeUpload(handle);
    }

    /**
     * Applies a server delta file: the service's changes to the rows and its new generations.
     *
     * @return the JSON array of the edit errors the delta reports (see GeodatabaseEditError.fromJson)
     */
    public String syncServerDelta(String deltaPath) throws IOException {
        // Reads the whole file into memory as UTF-8 text before the native call applies it.
        return nativeSyncServerDelta(handle,
                new String(Files.readAllBytes(new File(deltaPath).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The parameters that register the geodatabase's data as a new replica of the service: its
     * layers, the spatial reference of its first table, with attachments when a table has them.
     */
    public GenerateGeodatabaseParameters getRegisterParameters() {
        List<GeodatabaseFeatureTable> tables = getGeodatabaseTables();
        int[] layerIds = new int[tables.size()];
        boolean attachments = false;
        // One pass collects the layer ids in table order and sets attachments when any table has
        // them.
        for (int i = 0; i < layerIds.length; i++) {
            layerIds[i] = tables.get(i).getFeatureServiceLayerId();
            attachments |= tables.get(i).hasAttachments();
        }
        SyncGeodatabaseParameters sync = getSyncParameters();
        // The spatial reference is null when there are no tables, and the sync model is null when
        // the geodatabase is not sync enabled.
        GenerateGeodatabaseParameters parameters = new GenerateGeodatabaseParameters(layerIds, null,
                tables.isEmpty() ? null : tables.get(0).getSpatialReference(), attachments,
                sync == null ? null : sync.getSyncModel());
        parameters.setRegisterExistingData(true);
        return parameters;
    }

    /** Takes the replica id the service registered the geodatabase under, for the user. */
    public void reRegister(String geodatabaseId, String userName) {
        SyncGeodatabaseParameters parameters = getSyncParameters();
        // A geodatabase that is not sync enabled gets IllegalStateException before anything
        // changes.
        if (parameters == null)
            throw new IllegalStateException("The geodatabase is not sync enabled.");
        parameters.setGeodatabaseId(geodatabaseId);
        setSyncParameters(parameters);
        // Only the user is replaced here; the realm passed is null.
        nativeSetUserAndRealm(handle, userName, null);
    }

    native long nativeOpen(String path);

    native void nativeClose(long handle);

    native void nativeAddService(long handle, String layerJson, String serviceUrl, int wkid);

    native int[] nativeGetTableIndexes(long handle);

    /** A null realm keeps the one stored. */
    native void nativeSetUserAndRealm(long handle, String user, String realm);

    /**
     * The code reads a null result as meaning the geodatabase is not sync enabled.
     */
    native String nativeGetSyncParameters(long handle);

    native void nativeSetSyncParameters(long handle, String json);

    native boolean nativeHasLocalEdits(long handle);

    native String nativeCreateClientDelta(long handle);

    native void nativeAcknowledgeUpload(long handle);

    native String nativeSyncServerDelta(long handle, String deltaJson);
}
