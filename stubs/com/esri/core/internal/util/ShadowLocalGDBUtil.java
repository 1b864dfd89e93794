/*
 * Stand-in for the native local geodatabase store behind LocalGDBUtil (a Robolectric shadow of
 * its static natives), answered by com.esri.core.geodatabase.GdbStore: id, statistics and related
 * queries over a table's rows in SQLite.
 */
package com.esri.core.internal.util;

import com.esri.core.geodatabase.GdbStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(LocalGDBUtil.class)
public class ShadowLocalGDBUtil {

	@Implementation
	protected static long[] nativeQueryIds(long handle, int tableIndex, String queryJson) {
		return GdbStore.get(handle).queryIds(tableIndex, queryJson);
	}

	@Implementation
	protected static String nativeQueryAggregate(long handle, int tableIndex, String queryJson) {
		return GdbStore.get(handle).queryAggregate(tableIndex, queryJson);
	}

	@Implementation
	protected static String nativeRelatedQueryIds(long handle, int tableIndex, String relatedQueryJson) {
		return GdbStore.get(handle).relatedQueryIds(tableIndex, relatedQueryJson);
	}
}
