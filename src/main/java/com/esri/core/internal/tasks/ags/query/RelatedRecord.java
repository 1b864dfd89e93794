/*
 * Reads one related record out of a JSON stream and keeps only its object id. The whole record is
 * consumed as a tree, so the parser ends past it.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * One record of a related record group, {attributes, geometry}, known by its object id.
 */
public class RelatedRecord {

	private final long id;

	private RelatedRecord(long id) {
		this.id = id;
	}

	/**
	 * Reads the record at the parser (on its start) and leaves the parser at its end. The id is
	 * the value of the object id field, -1 when it has none. The geometry, already in the out
	 * spatial reference of the query, is not kept.
	 */
	public static RelatedRecord parse(JsonParser parser, SpatialReference sr, String objectIdField) throws IOException {
		JsonNode record = JsonUtil.readNode(parser);
		// path never returns null, so a missing attributes object or a missing id field gives a
		// missing node, which asLong(-1) turns into -1.
		return new RelatedRecord(record.path("attributes").path(objectIdField).asLong(-1));
	}

	public long getId() {
		return id;
	}
}
