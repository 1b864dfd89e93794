/*
 * Narrows the polling status listener to geodatabase job statuses, so one callback receives each
 * GeodatabaseStatusInfo as it arrives.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;

/**
 * Told of each status of a geodatabase job on the server and of the progress of its download.
 */
public interface GeodatabaseStatusCallback extends PollingHelper.StatusListener<GeodatabaseStatusInfo> {

	@Override
	void statusUpdated(GeodatabaseStatusInfo status);
}
