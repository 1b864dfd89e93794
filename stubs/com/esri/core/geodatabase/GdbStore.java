/*
 * Stand-in for the native local geodatabase store behind Geodatabase, GeodatabaseFeatureTable,
 * GeodatabaseFeatureServiceTable and LocalGDBUtil (the Shadow* classes answer their natives from
 * it). A geodatabase is one SQLite file, through Android's SQLiteDatabase:
 * - gdb_meta(key, value): "sync" (the sync state, as SyncGeodatabaseParameters.toJson writes it;
 *   present only in a sync-enabled geodatabase), "user" and "realm";
 * - gdb_tables(idx, schema, url, srid): one table per service layer id, made from the layer's
 *   REST JSON, which is its schema (nativeGetSchema gives it back);
 * - t<idx>: one column per field (the object id field the INTEGER PRIMARY KEY), the shape bytes,
 *   their envelope and the row's edit state; a<idx>: the attachments (ATTACHMENTID, REL_OBJECTID,
 *   REL_GLOBALID, CONTENT_TYPE, ATT_NAME, DATA, DATA_SIZE) with their edit state;
 *   t<idx>_orig, a<idx>_orig: rows as they were before their first edit, for revert.
 * Where clauses and definition expressions run in SQLite; the values the store adds are bound. A
 * query's geometry filters by envelope (the rows' envelopes meet the geometry's, in the table's
 * spatial reference). Inserted, updated and deleted rows are tracked until acknowledged (service
 * ids replace the local ids of uploaded inserts) or reverted; deleted rows stay, hidden, until
 * then. Imports of a service's featureSet add rows that are no edits; rows with local edits keep
 * them.
 * Sync deltas are JSON files. A client delta (createClientDelta) is {"replicaID", "edits":[{"id":
 * layerId, "adds":[feature], "updates":[feature], "deletes":[objectId]}]}, features as REST
 * {"attributes","geometry"}; a server delta (syncServerDelta) is {"replicaServerGen",
 * "layerServerGens":[{"id","serverGen"}], "edits":[the same], "editErrors":[as
 * GeodatabaseEditError.fromJson reads them]}. A server stand-in writes a geodatabase file with
 * open, addTable, importFeatures, setSyncParameters and close.
 */
package com.esri.core.geodatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
public final class GdbStore {

	/** Edit states of a row: none, or inserted, updated or deleted since the last upload. */
	public static final int NONE = 0, INSERTED = 1, UPDATED = 2, DELETED = 3;

	private static final String EDIT = "gdb_edit", SHAPE = "gdb_shape", XMIN = "gdb_xmin", YMIN = "gdb_ymin",
			XMAX = "gdb_xmax", YMAX = "gdb_ymax";
	private static final String ATT_ID = "ATTACHMENTID", REL_OID = "REL_OBJECTID", REL_GID = "REL_GLOBALID",
			CONTENT_TYPE = "CONTENT_TYPE", ATT_NAME = "ATT_NAME", DATA = "DATA", DATA_SIZE = "DATA_SIZE";

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final AtomicLong lastHandle = new AtomicLong();
	private static final Map<Long, GdbStore> stores = new ConcurrentHashMap<Long, GdbStore>();

	private final SQLiteDatabase db;
	private final Map<Integer, Table> tables = new TreeMap<Integer, Table>();
	private long uploads;

	/** A table and what the store reads from its layer JSON. */
	private static final class Table {
		final int index;
		final ObjectNode schema;
		final String oidField;
		final String globalIdField;
		final int srid;
		/** Field name to SQL type, the object id field first. */
		final Map<String, String> columns = new LinkedHashMap<String, String>();
		final String rows, attachments;

		Table(int index, ObjectNode schema, int srid) {
			this.index = index;
			this.schema = schema;
			this.srid = srid;
			rows = "t" + index;
			attachments = "a" + index;
			String oid = schema.path("objectIdField").getTextValue();
			for (JsonNode field : schema.path("fields"))
				if ("esriFieldTypeOID".equals(field.path("type").getTextValue()))
					oid = field.path("name").getTextValue();
			oidField = oid == null || oid.isEmpty() ? "OBJECTID" : oid;
			columns.put(oidField, "INTEGER PRIMARY KEY");
			for (JsonNode field : schema.path("fields")) {
				String name = field.path("name").getTextValue(), type = field.path("type").getTextValue();
				if (name != null && column(name) == null && !"esriFieldTypeGeometry".equals(type))
					columns.put(name, type == null ? "TEXT" : type.matches(".*(Integer|Date|OID)") ? "INTEGER"
							: type.matches(".*(Double|Single)") ? "REAL" : type.endsWith("Blob") ? "BLOB" : "TEXT");
			}
			String gid = schema.path("globalIdField").getTextValue();
			globalIdField = gid == null ? null : column(gid);
		}

		/** The column of the field name in any case; null when the table has none. */
		String column(String name) {
			for (String column : columns.keySet())
				if (column.equalsIgnoreCase(name.trim()))
					return column;
			return null;
		}

		String field(String name, String what) {
			String column = name == null ? null : column(name);
			if (column == null)
				throw new IllegalArgumentException("The table " + index + " has no field " + name + " (" + what + ").");
			return column;
		}

		String editField(String name) {
			String field = schema.path("editFieldsInfo").path(name).getTextValue();
			return field == null ? null : column(field);
		}

		SpatialReference spatialReference() {
			return srid > 0 ? SpatialReference.create(srid) : null;
		}
	}

	private GdbStore(String path) {
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS gdb_meta (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS gdb_tables (idx INTEGER PRIMARY KEY, schema TEXT, url TEXT, srid INTEGER)");
	}

	// ---- geodatabases

	/** Opens the geodatabase file, or creates an empty one; the handle is never 0. */
	public static long open(String path) {
		long handle = lastHandle.incrementAndGet();
		stores.put(handle, new GdbStore(path));
		return handle;
	}

	/** @throws IllegalStateException for a handle not open */
	public static GdbStore get(long handle) {
		GdbStore store = stores.get(handle);
		if (store == null)
			throw new IllegalStateException("No geodatabase is open under the handle " + handle);
		return store;
	}

	public static void close(long handle) {
		GdbStore store = stores.remove(handle);
		if (store != null)
			store.db.close();
	}

	/**
	 * Adds the table of a service layer, made from its REST JSON, under the layer's id (an existing
	 * table of that id keeps its rows and takes the new schema). The spatial reference is wkid, or
	 * with 0 the one of the layer's extent. A layer JSON without capabilities gets "Query"; any
	 * features it holds are not part of the schema (see importFeatures).
	 */
	public synchronized void addTable(String layerJson, String serviceUrl, int wkid) {
		ObjectNode schema = (ObjectNode) readJson(layerJson);
		schema.remove("features");
		if (!schema.path("capabilities").isTextual())
			schema.put("capabilities", "Query");
		if (!schema.path("id").isInt())
			throw new IllegalArgumentException("The layer JSON has no id.");
		JsonNode extentSr = schema.path("extent").path("spatialReference");
		Table table = new Table(schema.path("id").getIntValue(), schema,
				wkid > 0 ? wkid : extentSr.path("wkid").asInt(extentSr.path("latestWkid").asInt()));
		StringBuilder columns = new StringBuilder();
		for (Map.Entry<String, String> column : table.columns.entrySet())
			columns.append(q(column.getKey())).append(' ').append(column.getValue()).append(", ");
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table.rows + " (" + columns + SHAPE + " BLOB, " + XMIN + " REAL, "
					+ YMIN + " REAL, " + XMAX + " REAL, " + YMAX + " REAL, " + EDIT + " INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table.attachments + " (" + ATT_ID + " INTEGER PRIMARY KEY, "
					+ REL_OID + " INTEGER, " + REL_GID + " TEXT, " + CONTENT_TYPE + " TEXT, " + ATT_NAME + " TEXT, "
					+ DATA + " BLOB, " + DATA_SIZE + " INTEGER, " + EDIT + " INTEGER NOT NULL DEFAULT 0)");
			for (String name : new String[] { table.rows, table.attachments })
				db.execSQL("CREATE TABLE IF NOT EXISTS " + name + "_orig AS SELECT * FROM " + name + " WHERE 0");
			ContentValues values = new ContentValues();
			values.put("idx", table.index);
			values.put("schema", schema.toString());
			values.put("url", serviceUrl);
			values.put("srid", table.srid);
			db.insertWithOnConflict("gdb_tables", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tables.put(table.index, table);
	}

	public synchronized int[] tableIndexes() {
		List<Long> indexes = longs(db.rawQuery("SELECT idx FROM gdb_tables ORDER BY idx", null));
		int[] result = new int[indexes.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = indexes.get(i).intValue();
		return result;
	}

	private Table table(int index) {
		Table table = tables.get(index);
		if (table == null) {
			Cursor c = db.rawQuery("SELECT schema, srid FROM gdb_tables WHERE idx = ?", args(index));
			try {
				if (!c.moveToFirst())
					throw new IllegalArgumentException("The geodatabase has no table " + index);
				table = new Table(index, (ObjectNode) readJson(c.getString(0)), c.getInt(1));
			} finally {
				c.close();
			}
			tables.put(index, table);
		}
		return table;
	}

	/** A null realm keeps the stored one. */
	public synchronized void setUserAndRealm(String user, String realm) {
		setMeta("user", user);
		if (realm != null)
			setMeta("realm", realm);
	}

	/** The sync state's JSON; null for a geodatabase that is not sync enabled. */
	public synchronized String syncParameters() {
		return meta("sync");
	}

	public synchronized void setSyncParameters(String json) {
		setMeta("sync", json);
	}

	public synchronized boolean hasLocalEdits() {
		for (int index : tableIndexes())
			if (count(table(index).rows, EDIT + " <> " + NONE) > 0)
				return true;
		return false;
	}

	/** The client delta of the feature edits not yet uploaded (see the top of this file). */
	public synchronized String clientDelta() {
		ObjectNode delta = JSON.createObjectNode();
		String sync = syncParameters();
		delta.put("replicaID", sync == null ? null : readJson(sync).path("replicaID").getTextValue());
		ArrayNode edits = delta.putArray("edits");
		for (int index : tableIndexes()) {
			Table t = table(index);
			if (count(t.rows, EDIT + " <> " + NONE) == 0)
				continue;
			ObjectNode layer = edits.addObject();
			layer.put("id", index);
			layer.put("adds", features(t, INSERTED));
			layer.put("updates", features(t, UPDATED));
			ArrayNode deletes = layer.putArray("deletes");
			for (long oid : longs(db.rawQuery("SELECT " + q(t.oidField) + " FROM " + t.rows + " WHERE " + EDIT
					+ " = " + DELETED + " ORDER BY 1", null)))
				deletes.add(oid);
		}
		return delta.toString();
	}

	/** Takes all uploaded feature edits as the rows' own: deleted rows go, the others stay unedited. */
	public synchronized void acknowledgeUpload() {
		db.beginTransaction();
		try {
			for (int index : tableIndexes()) {
				Table t = table(index);
				db.execSQL("DELETE FROM " + t.rows + " WHERE " + EDIT + " = " + DELETED);
				db.execSQL("UPDATE " + t.rows + " SET " + EDIT + " = " + NONE);
				db.execSQL("DELETE FROM " + t.rows + "_orig");
				db.execSQL("DELETE FROM " + t.attachments + " WHERE " + REL_OID + " NOT IN (SELECT " + q(t.oidField)
						+ " FROM " + t.rows + ")");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Applies a server delta (see the top of this file): its adds and updates are stored as rows
	 * that are no edits (an add replaces a row of the same global id under another object id), its
	 * deletes remove rows, and its generations go into the sync state.
	 *
	 * @return the delta's edit errors as a JSON array
	 */
	public synchronized String applyServerDelta(String deltaJson) {
		JsonNode delta = readJson(deltaJson);
		db.beginTransaction();
		try {
			for (JsonNode layer : delta.path("edits")) {
				Table t = table(layer.path("id").asInt());
				for (JsonNode feature : layer.path("adds")) {
					Object gid = t.globalIdField == null ? null : value(feature.path("attributes"), t.globalIdField);
					if (gid != null)
						db.delete(t.rows, q(t.globalIdField) + " = ?", new String[] { gid.toString() });
				}
				for (String edits : new String[] { "adds", "updates" })
					for (JsonNode feature : layer.path(edits))
						storeImported(t, feature, t.spatialReference(), true);
				for (JsonNode oid : layer.path("deletes")) {
					db.delete(t.rows, q(t.oidField) + " = ?", args(oid.asLong()));
					db.delete(t.attachments, REL_OID + " = ?", args(oid.asLong()));
				}
			}
			String sync = syncParameters();
			if (sync != null) {
				ObjectNode state = (ObjectNode) readJson(sync);
				if (delta.has("replicaServerGen"))
					state.put("replicaServerGen", delta.path("replicaServerGen").asLong());
				for (JsonNode gen : delta.path("layerServerGens"))
					for (JsonNode layer : state.path("syncLayers"))
						if (layer.path("id").asInt() == gen.path("id").asInt())
							((ObjectNode) layer).put("serverGen", gen.path("serverGen").asLong());
				setSyncParameters(state.toString());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return delta.path("editErrors").isArray() ? delta.path("editErrors").toString() : "[]";
	}

	// ---- table metadata

	public synchronized String schema(int index) {
		return table(index).schema.toString();
	}

	public synchronized String objectIdField(int index) {
		return table(index).oidField;
	}

	public synchronized String globalIdField(int index) {
		return table(index).globalIdField;
	}

	public synchronized int srid(int index) {
		return table(index).srid;
	}

	/** True for a table without geometry. */
	public synchronized boolean isTable(int index) {
		Table t = table(index);
		return "Table".equals(t.schema.path("type").getTextValue()) || !t.schema.path("geometryType").isTextual();
	}

	public synchronized boolean attachmentsEnabled(int index) {
		return table(index).schema.path("hasAttachments").asBoolean();
	}

	/** The envelope of the rows' geometries, or without any the layer's extent; null without either. */
	public synchronized double[] extent(int index) {
		Table t = table(index);
		Cursor c = db.rawQuery("SELECT MIN(" + XMIN + "), MIN(" + YMIN + "), MAX(" + XMAX + "), MAX(" + YMAX + ") FROM "
				+ t.rows + " WHERE " + EDIT + " <> " + DELETED + " AND " + XMIN + " IS NOT NULL", null);
		try {
			if (c.moveToFirst() && !c.isNull(0))
				return new double[] { c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3) };
		} finally {
			c.close();
		}
		JsonNode extent = t.schema.path("extent");
		return extent.path("xmin").isNumber() ? new double[] { extent.path("xmin").asDouble(),
				extent.path("ymin").asDouble(), extent.path("xmax").asDouble(), extent.path("ymax").asDouble() } : null;
	}

	public synchronized long rowCount(int index) {
		return count(table(index).rows, EDIT + " <> " + DELETED);
	}

	// ---- rows

	/** The ids that name rows of the table (not deleted), in the order given. */
	public synchronized long[] checkIds(int index, long[] ids) {
		Table t = table(index);
		List<Long> found = new ArrayList<Long>();
		for (long id : ids) {
			int state = state(t.rows, q(t.oidField), id);
			if (state >= 0 && state != DELETED)
				found.add(id);
		}
		return toArray(found);
	}

	/** The row's shape bytes; null for no row or no geometry. */
	public synchronized byte[] geometry(int index, long oid) {
		Table t = table(index);
		Cursor c = db.rawQuery("SELECT " + SHAPE + " FROM " + t.rows + " WHERE " + q(t.oidField) + " = ? AND " + EDIT
				+ " <> " + DELETED, args(oid));
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	/** The row's attributes as a JSON object, of the fields named (all with null); {} for no row. */
	public synchronized String attributes(int index, long oid, String[] outFields) {
		Table t = table(index);
		Set<String> columns = new LinkedHashSet<String>();
		columns.add(t.oidField);
		for (String column : t.columns.keySet())
			if (outFields == null || contains(outFields, column))
				columns.add(column);
		StringBuilder select = new StringBuilder();
		for (String column : columns)
			select.append(select.length() > 0 ? ", " : "").append(q(column));
		Cursor c = db.rawQuery("SELECT " + select + " FROM " + t.rows + " WHERE " + q(t.oidField) + " = ? AND " + EDIT
				+ " <> " + DELETED, args(oid));
		try {
			return c.moveToFirst() ? attributes(c).toString() : "{}";
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts the features of {"features":[{"attributes","geometry"}]} under new object ids, with a
	 * new global id and the edit tracking fields set.
	 */
	public synchronized long[] addFeatures(int index, String featuresJson) {
		Table t = table(index);
		List<Long> ids = new ArrayList<Long>();
		db.beginTransaction();
		try {
			long next = maxId(t.rows, q(t.oidField)) + 1;
			for (JsonNode feature : readJson(featuresJson).path("features")) {
				ContentValues values = values(t, feature.path("attributes"));
				putGeometry(values, t, geometry(feature.path("geometry"), t, null));
				if (t.globalIdField != null && values.get(t.globalIdField) == null)
					values.put(t.globalIdField, "{" + UUID.randomUUID().toString().toUpperCase() + "}");
				track(values, t, "creatorField", "creationDateField");
				track(values, t, "editorField", "editDateField");
				values.put(t.oidField, next);
				values.put(EDIT, INSERTED);
				db.insertOrThrow(t.rows, null, values);
				ids.add(next++);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return toArray(ids);
	}

	/** Sets the attributes of the first feature of {"features":[{"attributes"}]} on the row. */
	public synchronized void updateAttributes(int index, long oid, String featuresJson) {
		Table t = table(index);
		ContentValues values = values(t, readJson(featuresJson).path("features").path(0).path("attributes"));
		track(values, t, "editorField", "editDateField");
		update(t.rows, q(t.oidField), oid, values);
	}

	/** Sets the row's shape bytes (null for no geometry). */
	public synchronized void updateGeometry(int index, long oid, byte[] shape) {
		Table t = table(index);
		ContentValues values = new ContentValues();
		putGeometry(values, t, shape == null ? null : GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN));
		track(values, t, "editorField", "editDateField");
		update(t.rows, q(t.oidField), oid, values);
	}

	/** Deletes the rows: an inserted one with its attachments at once, the others when acknowledged. */
	public synchronized void deleteRows(int index, long[] oids) {
		Table t = table(index);
		db.beginTransaction();
		try {
			for (long oid : oids)
				if (delete(t.rows, q(t.oidField), oid))
					db.delete(t.attachments, REL_OID + " = ?", args(oid));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** True for a row that can be updated or deleted: one that exists and is not deleted. */
	public synchronized boolean canEdit(int index, long oid) {
		Table t = table(index);
		int state = state(t.rows, q(t.oidField), oid);
		return state >= 0 && state != DELETED;
	}

	/** {"features":[{"attributes","geometry"}]} of the rows in the edit state. */
	public synchronized String editedRows(int index, int state) {
		ObjectNode result = JSON.createObjectNode();
		result.put("features", features(table(index), state));
		return result.toString();
	}

	public synchronized long editCount(int index, int state) {
		return count(table(index).rows, EDIT + " = ?", state);
	}

	/** Undoes the table's edits of rows and attachments not yet uploaded. */
	public synchronized void revert(int index) {
		Table t = table(index);
		db.beginTransaction();
		try {
			revert(t.rows, q(t.oidField));
			revert(t.attachments, ATT_ID);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---- queries

	/** The object ids of the rows a QueryParameters.toJSON query matches, ascending. */
	public synchronized long[] queryIds(int index, String queryJson) {
		Table t = table(index);
		List<String> args = new ArrayList<String>();
		String where = filter(t, readJson(queryJson), args);
		return toArray(longs(db.rawQuery("SELECT " + q(t.oidField) + " FROM " + t.rows + " WHERE " + where
				+ " ORDER BY 1", args.toArray(new String[0]))));
	}

	/**
	 * The outStatistics of a query (count, sum, min, max, avg of a field) over the rows it matches,
	 * grouped by groupByFieldsForStatistics, as a featureSet of one feature per group.
	 */
	public synchronized String queryAggregate(int index, String queryJson) {
		Table t = table(index);
		JsonNode query = readJson(queryJson);
		List<String> args = new ArrayList<String>();
		String where = filter(t, query, args);
		ObjectNode result = JSON.createObjectNode();
		result.put("displayFieldName", "");
		ArrayNode fields = result.putArray("fields");
		StringBuilder select = new StringBuilder(), groups = new StringBuilder();
		for (String name : split(query.path("groupByFieldsForStatistics").getTextValue())) {
			String column = t.field(name, "group by");
			groups.append(groups.length() > 0 ? ", " : "").append(q(column));
			for (JsonNode field : t.schema.path("fields"))
				if (column.equals(field.path("name").getTextValue()))
					fields.add(field);
		}
		select.append(groups);
		for (JsonNode statistic : query.path("outStatistics")) {
			String type = statistic.path("statisticType").asText().toLowerCase();
			// Only these five statistic types are accepted; stddev and var, which the ArcGIS REST
			// API also defines for outStatistics, throw here.
			if (!type.matches("count|sum|min|max|avg"))
				throw new IllegalArgumentException("Unknown statistic type " + type);
			String column = t.field(statistic.path("onStatisticField").getTextValue(), "statistic");
			String out = statistic.path("outStatisticFieldName").isTextual()
					? statistic.path("outStatisticFieldName").getTextValue() : type + "_" + column;
			select.append(select.length() > 0 ? ", " : "").append(type.toUpperCase()).append('(').append(q(column))
					.append(") AS ").append(q(out));
			ObjectNode field = fields.addObject();
			field.put("name", out);
			field.put("alias", out);
			field.put("type", type.equals("count") ? "esriFieldTypeInteger" : type.matches("min|max")
					? typeOf(t, column) : "esriFieldTypeDouble");
		}
		if (select.length() == 0)
			throw new IllegalArgumentException("The query has no statistics.");
		ArrayNode features = result.putArray("features");
		Cursor c = db.rawQuery("SELECT " + select + " FROM " + t.rows + " WHERE " + where
				+ (groups.length() > 0 ? " GROUP BY " + groups + " ORDER BY " + groups : ""), args.toArray(new String[0]));
		try {
			while (c.moveToNext())
				features.addObject().put("attributes", attributes(c));
		} finally {
			c.close();
		}
		return result.toString();
	}

	/**
	 * The rows related to the objectIds of a RelatedQueryParameters.toJSON query through its
	 * relationship: those of the related table whose key field holds the feature's key value,
	 * narrowed by the definition expression. Features without related rows are left out.
	 */
	public synchronized String relatedQueryIds(int index, String relatedJson) {
		Table t = table(index);
		JsonNode query = readJson(relatedJson);
		int id = query.path("relationshipId").asInt(-1);
		JsonNode relationship = relationship(t, id);
		if (relationship == null)
			throw new IllegalArgumentException("The table " + index + " has no relationship " + id);
		Table related = table(relationship.path("relatedTableId").asInt());
		JsonNode back = relationship(related, id);
		String key = t.field(relationship.path("keyField").getTextValue(), "relationship key");
		String relatedKey = related.field(back == null ? key : back.path("keyField").getTextValue(), "relationship key");
		String definition = query.path("definitionExpression").getTextValue();
		ObjectNode result = JSON.createObjectNode();
		ArrayNode groups = result.putArray("relatedRecordGroups");
		for (String oid : split(query.path("objectIds").isArray() ? join(query.path("objectIds"))
				: query.path("objectIds").asText())) {
			Cursor c = db.rawQuery("SELECT " + q(key) + " FROM " + t.rows + " WHERE " + q(t.oidField) + " = ? AND "
					+ EDIT + " <> " + DELETED, new String[] { oid });
			String value;
			try {
				value = c.moveToFirst() ? c.getString(0) : null;
			} finally {
				c.close();
			}
			if (value == null)
				continue;
			List<Long> ids = longs(db.rawQuery("SELECT " + q(related.oidField) + " FROM " + related.rows + " WHERE "
					+ q(relatedKey) + " = ? AND " + EDIT + " <> " + DELETED
					+ (definition == null || definition.trim().isEmpty() ? "" : " AND (" + definition + ")")
					+ " ORDER BY 1", new String[] { value }));
			if (!ids.isEmpty()) {
				ObjectNode group = groups.addObject();
				group.put("objectId", Long.parseLong(oid.trim()));
				ArrayNode records = group.putArray("relatedRecords");
				for (long relatedId : ids)
					records.add(relatedId);
			}
		}
		return result.toString();
	}

	// ---- attachments

	/** Adds an attachment to the row; the id of the new attachment. */
	public synchronized long addAttachment(int index, long oid, byte[] data, String contentType, String name) {
		Table t = table(index);
		if (!attachmentsEnabled(index))
			throw new IllegalStateException("The table " + index + " has no attachments.");
		if (!canEdit(index, oid))
			throw new IllegalArgumentException("The table " + index + " has no feature " + oid);
		long id = maxId(t.attachments, ATT_ID) + 1;
		ContentValues values = new ContentValues();
		values.put(ATT_ID, id);
		values.put(REL_OID, oid);
		values.put(REL_GID, t.globalIdField == null ? null : stringValue(t, oid, t.globalIdField));
		values.put(CONTENT_TYPE, contentType);
		values.put(ATT_NAME, name);
		values.put(DATA, data);
		values.put(DATA_SIZE, data.length);
		values.put(EDIT, INSERTED);
		db.insertOrThrow(t.attachments, null, values);
		return id;
	}

	/** Replaces what is given (data, content type, name; null keeps it) of the row's attachment. */
	public synchronized void updateAttachment(int index, long oid, long attachmentId, byte[] data, String contentType,
			String name) {
		Table t = table(index);
		checkAttachment(t, oid, attachmentId);
		ContentValues values = new ContentValues();
		if (data != null) {
			values.put(DATA, data);
			values.put(DATA_SIZE, data.length);
		}
		if (contentType != null)
			values.put(CONTENT_TYPE, contentType);
		if (name != null)
			values.put(ATT_NAME, name);
		update(t.attachments, ATT_ID, attachmentId, values);
	}

	public synchronized void deleteAttachment(int index, long oid, long attachmentId) {
		Table t = table(index);
		checkAttachment(t, oid, attachmentId);
		delete(t.attachments, ATT_ID, attachmentId);
	}

	/** [{"id","contentType","size","name"}] of the row's attachments. */
	public synchronized String attachmentInfos(int index, long oid) {
		Table t = table(index);
		ArrayNode infos = JSON.createArrayNode();
		Cursor c = db.rawQuery("SELECT " + ATT_ID + ", " + CONTENT_TYPE + ", " + DATA_SIZE + ", " + ATT_NAME + " FROM "
				+ t.attachments + " WHERE " + REL_OID + " = ? AND " + EDIT + " <> " + DELETED + " ORDER BY 1", args(oid));
		try {
			while (c.moveToNext()) {
				ObjectNode info = infos.addObject();
				info.put("id", c.getLong(0));
				info.put("contentType", c.getString(1));
				info.put("size", c.getLong(2));
				info.put("name", c.getString(3));
			}
		} finally {
			c.close();
		}
		return infos.toString();
	}

	/** The attachment's bytes; null when the row has no such attachment or its data is not loaded. */
	public synchronized byte[] attachmentData(int index, long oid, long attachmentId) {
		Table t = table(index);
		Cursor c = db.rawQuery("SELECT " + DATA + " FROM " + t.attachments + " WHERE " + ATT_ID + " = ? AND " + REL_OID
				+ " = ? AND " + EDIT + " <> " + DELETED, args(attachmentId, oid));
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * {"attachmentattributes":[{"attachment":{"ATTACHMENTID","REL_OBJECTID","CONTENT_TYPE",
	 * "ATT_NAME","REL_GLOBALID"}}]} of the attachments in the edit state.
	 */
	public synchronized String editedAttachments(int index, int state) {
		Table t = table(index);
		ObjectNode result = JSON.createObjectNode();
		ArrayNode list = result.putArray("attachmentattributes");
		Cursor c = db.rawQuery("SELECT " + ATT_ID + ", " + REL_OID + ", " + CONTENT_TYPE + ", " + ATT_NAME + ", " + REL_GID
				+ " FROM " + t.attachments + " WHERE " + EDIT + " = ? ORDER BY 1", args(state));
		try {
			while (c.moveToNext())
				list.addObject().put("attachment", attributes(c));
		} finally {
			c.close();
		}
		return result.toString();
	}

	public synchronized boolean hasNoAttachments(int index, long oid) {
		Table t = table(index);
		return count(t.attachments, REL_OID + " = ? AND " + EDIT + " <> " + DELETED, oid) == 0;
	}

	// ---- a service's cache

	/** Deletes the rows that are no edits (cacheOnly), or all rows and attachments. */
	public synchronized void deleteAllRows(int index, boolean cacheOnly) {
		Table t = table(index);
		if (cacheOnly) {
			db.execSQL("DELETE FROM " + t.rows + " WHERE " + EDIT + " = " + NONE);
			db.execSQL("DELETE FROM " + t.attachments + " WHERE " + EDIT + " = " + NONE + " AND " + REL_OID
					+ " NOT IN (SELECT " + q(t.oidField) + " FROM " + t.rows + ")");
		} else
			for (String name : new String[] { t.rows, t.attachments, t.rows + "_orig", t.attachments + "_orig" })
				db.execSQL("DELETE FROM " + name);
	}

	/**
	 * Stores the features of a featureSet (or {"features":[…]}) as rows that are no edits, by the
	 * object id in their attributes; a row with a local edit keeps it. Geometry is projected from
	 * the featureSet's spatial reference into the table's.
	 */
	public synchronized void importFeatures(int index, String featureSetJson, boolean clearCache) {
		Table t = table(index);
		JsonNode featureSet = readJson(featureSetJson);
		SpatialReference sr = null;
		if (featureSet.path("spatialReference").isObject())
			try {
				sr = SpatialReference.fromJson(JSON.getJsonFactory().createJsonParser(featureSet.path("spatialReference").toString()));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		db.beginTransaction();
		try {
			if (clearCache)
				deleteAllRows(index, true);
			for (JsonNode feature : featureSet.path("features"))
				storeImported(t, feature, sr, false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores a feature's attachment infos ({"attachmentInfos":[{"id","contentType","size","name"}]}
	 * or the array) as attachments that are no edits, keeping loaded data; attachments of the
	 * feature that are no edits and not listed go.
	 */
	public synchronized void importAttachmentInfos(int index, long oid, String infosJson) {
		Table t = table(index);
		JsonNode json = readJson(infosJson);
		JsonNode infos = json.isArray() ? json : json.path("attachmentInfos");
		db.beginTransaction();
		try {
			List<String> ids = new ArrayList<String>();
			for (JsonNode info : infos) {
				long id = info.path("id").asLong();
				ids.add(String.valueOf(id));
				ContentValues values = new ContentValues();
				values.put(CONTENT_TYPE, info.path("contentType").getTextValue());
				values.put(ATT_NAME, info.path("name").getTextValue());
				values.put(DATA_SIZE, info.path("size").asLong());
				int state = state(t.attachments, ATT_ID, id);
				if (state == NONE)
					db.update(t.attachments, values, ATT_ID + " = ?", args(id));
				else if (state < 0) {
					values.put(ATT_ID, id);
					values.put(REL_OID, oid);
					values.put(REL_GID, t.globalIdField == null ? null : stringValue(t, oid, t.globalIdField));
					db.insertOrThrow(t.attachments, null, values);
				}
			}
			ids.add(0, String.valueOf(oid));
			db.delete(t.attachments, REL_OID + " = ? AND " + EDIT + " = " + NONE + " AND " + ATT_ID + " NOT IN ("
					+ placeholders(ids.size() - 1) + ")", ids.toArray(new String[0]));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Stores the data of an attachment that is no edit (a new one when the feature has none of the id). */
	public synchronized void importAttachment(int index, long oid, long attachmentId, byte[] data) {
		Table t = table(index);
		ContentValues values = new ContentValues();
		values.put(DATA, data);
		values.put(DATA_SIZE, data.length);
		int state = state(t.attachments, ATT_ID, attachmentId);
		if (state == NONE)
			db.update(t.attachments, values, ATT_ID + " = ?", args(attachmentId));
		else if (state < 0) {
			values.put(ATT_ID, attachmentId);
			values.put(REL_OID, oid);
			db.insertOrThrow(t.attachments, null, values);
		}
	}

	/** A token for one upload of the table's edits. */
	public synchronized long startUpload(int index) {
		table(index);
		return ++uploads;
	}

	/**
	 * Takes the uploaded rows' edits as done: an uploaded delete removes the row, an uploaded insert
	 * takes its service object id (serviceIds pairs with uploaded), and the row is then no edit.
	 * The remaining rows keep their edits.
	 */
	public synchronized void acknowledgeFeatureEdits(int index, long token, long[] uploaded, long[] serviceIds,
			long[] remaining) {
		Table t = table(index);
		acknowledge(t.rows, q(t.oidField), uploaded, serviceIds, t);
	}

	/** The same for attachments, by attachment id. */
	public synchronized void acknowledgeAttachmentEdits(int index, long token, long[] uploaded, long[] serviceIds,
			long[] remaining) {
		acknowledge(table(index).attachments, ATT_ID, uploaded, serviceIds, null);
	}

	// ---- helpers

	private static String q(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String[] args(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = String.valueOf(values[i]);
		return args;
	}

	private static String placeholders(int count) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < count; i++)
			s.append(i > 0 ? ", ?" : "?");
		return s.toString();
	}

	private static JsonNode readJson(String json) {
		try {
			return JSON.readTree(json);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not JSON: " + json, e);
		}
	}

	private static MapGeometry mapGeometry(JsonNode json) {
		try {
			return GeometryEngine.jsonToGeometry(JSON.getJsonFactory().createJsonParser(json.toString()));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<String> split(String names) {
		List<String> result = new ArrayList<String>();
		if (names != null)
			for (String name : names.split(","))
				if (!name.trim().isEmpty())
					result.add(name.trim());
		return result;
	}

	private static String join(JsonNode values) {
		StringBuilder s = new StringBuilder();
		for (JsonNode value : values)
			s.append(s.length() > 0 ? "," : "").append(value.asText());
		return s.toString();
	}

	private static boolean contains(String[] names, String column) {
		for (String name : names)
			if (name != null && (name.trim().equals("*") || name.trim().equalsIgnoreCase(column)))
				return true;
		return false;
	}

	private static long[] toArray(List<Long> values) {
		long[] result = new long[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}

	/** The first column of each row of the cursor, which is closed. */
	private static List<Long> longs(Cursor c) {
		List<Long> result = new ArrayList<Long>();
		try {
			while (c.moveToNext())
				result.add(c.getLong(0));
		} finally {
			c.close();
		}
		return result;
	}

	/** The cursor's current row as a JSON object, by column name. */
	private static ObjectNode attributes(Cursor c) {
		ObjectNode attributes = JSON.createObjectNode();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String name = c.getColumnName(i);
			switch (c.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				attributes.put(name, c.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				attributes.put(name, c.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				attributes.put(name, c.getString(i));
				break;
			default:
				attributes.putNull(name);
			}
		}
		return attributes;
	}

	private String meta(String key) {
		Cursor c = db.rawQuery("SELECT value FROM gdb_meta WHERE key = ?", new String[] { key });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void setMeta(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		db.insertWithOnConflict("gdb_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private long count(String table, String where, Object... values) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, args(values));
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	private long maxId(String table, String key) {
		Cursor c = db.rawQuery("SELECT MAX(" + key + ") FROM (SELECT " + key + " FROM " + table + " UNION ALL SELECT "
				+ key + " FROM " + table + "_orig)", null);
		try {
			return c.moveToFirst() && !c.isNull(0) ? Math.max(c.getLong(0), 0) : 0;
		} finally {
			c.close();
		}
	}

	/** The edit state of the row of the id; -1 for no row. */
	private int state(String table, String key, long id) {
		Cursor c = db.rawQuery("SELECT " + EDIT + " FROM " + table + " WHERE " + key + " = ?", args(id));
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/** Keeps the row as it was before its first edit. */
	private void keepOriginal(String table, String key, long id, int state) {
		if (state == NONE)
			db.execSQL("INSERT INTO " + table + "_orig SELECT * FROM " + table + " WHERE " + key + " = ?",
					new Object[] { id });
	}

	private void update(String table, String key, long id, ContentValues values) {
		int state = state(table, key, id);
		if (state < 0 || state == DELETED)
			throw new IllegalArgumentException("No row " + id + " in " + table);
		keepOriginal(table, key, id, state);
		values.put(EDIT, state == INSERTED ? INSERTED : UPDATED);
		db.update(table, values, key + " = ?", args(id));
	}

	/** True when the row was an insert and is gone. */
	private boolean delete(String table, String key, long id) {
		int state = state(table, key, id);
		if (state == INSERTED)
			db.delete(table, key + " = ?", args(id));
		else if (state == NONE || state == UPDATED) {
			keepOriginal(table, key, id, state);
			ContentValues values = new ContentValues();
			values.put(EDIT, DELETED);
			db.update(table, values, key + " = ?", args(id));
		}
		return state == INSERTED;
	}

	private void revert(String table, String key) {
		db.execSQL("DELETE FROM " + table + " WHERE " + EDIT + " = " + INSERTED);
		db.execSQL("DELETE FROM " + table + " WHERE " + key + " IN (SELECT " + key + " FROM " + table + "_orig)");
		db.execSQL("INSERT INTO " + table + " SELECT * FROM " + table + "_orig");
		db.execSQL("DELETE FROM " + table + "_orig");
	}

	/** rowsOf is the table whose attachments follow a renumbered row; null for attachments. */
	private void acknowledge(String table, String key, long[] uploaded, long[] serviceIds, Table rowsOf) {
		db.beginTransaction();
		try {
			for (int i = 0; i < uploaded.length; i++) {
				long id = uploaded[i];
				int state = state(table, key, id);
				db.delete(table + "_orig", key + " = ?", args(id));
				if (state == DELETED)
					db.delete(table, key + " = ?", args(id));
				if (state == DELETED || state < 0)
					continue;
				if (state == INSERTED && i < serviceIds.length && serviceIds[i] > 0 && serviceIds[i] != id) {
					db.delete(table, key + " = ? AND " + EDIT + " = " + NONE, args(serviceIds[i]));
					// A local insert still waiting under the service's id moves to a free id first.
					if (count(table, key + " = ?", serviceIds[i]) > 0)
						renumber(table, key, serviceIds[i], maxId(table, key) + 1, rowsOf);
					renumber(table, key, id, serviceIds[i], rowsOf);
					id = serviceIds[i];
				}
				db.execSQL("UPDATE " + table + " SET " + EDIT + " = " + NONE + " WHERE " + key + " = ?", new Object[] { id });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void renumber(String table, String key, long from, long to, Table rowsOf) {
		db.execSQL("UPDATE " + table + " SET " + key + " = ? WHERE " + key + " = ?", new Object[] { to, from });
		if (rowsOf != null)
			db.execSQL("UPDATE " + rowsOf.attachments + " SET " + REL_OID + " = ? WHERE " + REL_OID + " = ?",
					new Object[] { to, from });
	}

	private void checkAttachment(Table t, long oid, long attachmentId) {
		if (count(t.attachments, ATT_ID + " = ? AND " + REL_OID + " = ? AND " + EDIT + " <> " + DELETED, attachmentId,
				oid) == 0)
			throw new IllegalArgumentException("The feature " + oid + " has no attachment " + attachmentId);
	}

	private String stringValue(Table t, long oid, String column) {
		Cursor c = db.rawQuery("SELECT " + q(column) + " FROM " + t.rows + " WHERE " + q(t.oidField) + " = ?", args(oid));
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The value of the attribute named in any case, as a Java value; null when absent. */
	private static Object value(JsonNode attributes, String column) {
		for (Iterator<String> names = attributes.getFieldNames(); names.hasNext();) {
			String name = names.next();
			if (name.equalsIgnoreCase(column)) {
				JsonNode v = attributes.get(name);
				return v.isNull() ? null : v.isIntegralNumber() ? (Object) v.getLongValue() : v.isNumber()
						? (Object) v.getDoubleValue() : v.isBoolean() ? (Object) (v.getBooleanValue() ? 1L : 0L)
						: v.isValueNode() ? v.asText() : v.toString();
			}
		}
		return null;
	}

	/** The attributes of the table's fields, but the object id, as column values. */
	private static ContentValues values(Table t, JsonNode attributes) {
		ContentValues values = new ContentValues();
		for (Iterator<String> names = attributes.getFieldNames(); names.hasNext();) {
			String column = t.column(names.next());
			if (column == null || column.equals(t.oidField))
				continue;
			Object value = value(attributes, column);
			if (value == null)
				values.putNull(column);
			else if (value instanceof Long)
				values.put(column, (Long) value);
			else if (value instanceof Double)
				values.put(column, (Double) value);
			else
				values.put(column, value.toString());
		}
		return values;
	}

	/** Sets the user and date fields of the edit tracking info the table has. */
	private void track(ContentValues values, Table t, String userField, String dateField) {
		String user = meta("user"), userColumn = t.editField(userField), dateColumn = t.editField(dateField);
		if (userColumn != null && user != null && !user.isEmpty())
			values.put(userColumn, user);
		if (dateColumn != null)
			values.put(dateColumn, System.currentTimeMillis());
	}

	/** The geometry of a REST geometry JSON, projected from its (or else from's) spatial reference into the table's. */
	private static Geometry geometry(JsonNode json, Table t, SpatialReference from) {
		if (!json.isObject())
			return null;
		MapGeometry mg = mapGeometry(json);
		if (mg == null || mg.getGeometry() == null)
			return null;
		SpatialReference sr = mg.getSpatialReference() != null ? mg.getSpatialReference() : from;
		return sr == null || t.srid <= 0 ? mg.getGeometry() : GeometryEngine.project(mg.getGeometry(), sr, t.spatialReference());
	}

	private static void putGeometry(ContentValues values, Table t, Geometry g) {
		if (g == null || g.isEmpty()) {
			for (String column : new String[] { SHAPE, XMIN, YMIN, XMAX, YMAX })
				values.putNull(column);
			return;
		}
		Envelope e = new Envelope();
		g.queryEnvelope(e);
		values.put(SHAPE, GeometryEngine.geometryToEsriShape(g));
		values.put(XMIN, e.getXMin());
		values.put(YMIN, e.getYMin());
		values.put(XMAX, e.getXMax());
		values.put(YMAX, e.getYMax());
	}

	/** Stores an imported feature as a row that is no edit, unless its row has a local edit (or overwrite). */
	private void storeImported(Table t, JsonNode feature, SpatialReference sr, boolean overwrite) {
		Object oid = value(feature.path("attributes"), t.oidField);
		if (!(oid instanceof Long))
			return;
		int state = state(t.rows, q(t.oidField), (Long) oid);
		if (state > NONE && !overwrite)
			return;
		ContentValues values = values(t, feature.path("attributes"));
		putGeometry(values, t, geometry(feature.path("geometry"), t, sr));
		values.put(t.oidField, (Long) oid);
		values.put(EDIT, NONE);
		if (state > NONE)
			db.delete(t.rows + "_orig", q(t.oidField) + " = ?", args(oid));
		if (state < 0)
			db.insertOrThrow(t.rows, null, values);
		else
			db.update(t.rows, values, q(t.oidField) + " = ?", args(oid));
	}

	/** The rows in the edit state as REST features, their geometry in the table's spatial reference. */
	private ArrayNode features(Table t, int state) {
		ArrayNode features = JSON.createArrayNode();
		StringBuilder select = new StringBuilder();
		for (String column : t.columns.keySet())
			select.append(q(column)).append(", ");
		Cursor c = db.rawQuery("SELECT " + select + SHAPE + " FROM " + t.rows + " WHERE " + EDIT + " = ? ORDER BY 1",
				args(state));
		try {
			while (c.moveToNext()) {
				ObjectNode feature = features.addObject();
				byte[] shape = c.getBlob(c.getColumnCount() - 1);
				ObjectNode attributes = attributes(c);
				attributes.remove(SHAPE);
				feature.put("attributes", attributes);
				if (shape != null)
					feature.put("geometry", readJson(GeometryEngine.geometryToJson(t.spatialReference(),
							GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN))));
			}
		} finally {
			c.close();
		}
		return features;
	}

	/** The SQL condition of a query's where clause and geometry envelope over the rows not deleted. */
	private static String filter(Table t, JsonNode query, List<String> args) {
		StringBuilder where = new StringBuilder(EDIT + " <> " + DELETED);
		String clause = query.path("where").getTextValue();
		if (clause != null && !clause.trim().isEmpty())
			where.append(" AND (").append(clause).append(')');
		// Rows match a query geometry only where their envelopes overlap its envelope, and any
		// spatialRel in the query is ignored, so a row whose envelope meets the geometry matches
		// even when its own geometry does not touch it; the ArcGIS Runtime instead applies the
		// query's spatial relationship to the feature geometries themselves.
		if (query.path("geometry").isObject()) {
			SpatialReference in = query.path("inSR").asInt() > 0 ? SpatialReference.create(query.path("inSR").asInt()) : null;
			Geometry g = geometry(query.path("geometry"), t, in);
			if (g != null && !g.isEmpty()) {
				Envelope e = new Envelope();
				g.queryEnvelope(e);
				where.append(" AND " + XMAX + " >= ? AND " + XMIN + " <= ? AND " + YMAX + " >= ? AND " + YMIN + " <= ?");
				args.add(String.valueOf(e.getXMin()));
				args.add(String.valueOf(e.getXMax()));
				args.add(String.valueOf(e.getYMin()));
				args.add(String.valueOf(e.getYMax()));
			}
		}
		return where.toString();
	}

	private static String typeOf(Table t, String column) {
		for (JsonNode field : t.schema.path("fields"))
			if (column.equals(field.path("name").getTextValue()))
				return field.path("type").getTextValue();
		return "esriFieldTypeDouble";
	}

	private static JsonNode relationship(Table t, int id) {
		for (JsonNode relationship : t.schema.path("relationships"))
			if (relationship.path("id").asInt(-1) == id)
				return relationship;
		return null;
	}
}
