/*
 * Declares native entry points that run queries over a whole table of the local geodatabase and
 * return ids or JSON text. Each takes the geodatabase handle, the table index and a query
 * serialized as JSON. The work happens in native code, and the class only holds the declarations.
 */
package com.esri.core.internal.util;

/**
 * The queries of the local geodatabase store that run over a whole table. The handle is the
 * geodatabase's, the index the table's; the JSON is QueryParameters.toJSON or
 * RelatedQueryParameters.toJSON.
 */
public final class LocalGDBUtil {

	private LocalGDBUtil() {
	}

	/** The object ids of the rows the query matches, in ascending order. */
	public static native long[] nativeQueryIds(long handle, int tableIndex, String queryJson);

	/** The query's statistics as a featureSet: one feature per group, the statistics its attributes. */
	public static native String nativeQueryAggregate(long handle, int tableIndex, String queryJson);

	/** {"relatedRecordGroups":[{"objectId":n,"relatedRecords":[id,…]},…]}, for the features that have related rows. */
	public static native String nativeRelatedQueryIds(long handle, int tableIndex, String relatedQueryJson);
}
