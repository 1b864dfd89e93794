/*
 * Holds an immutable pair of epoch-millisecond times; the constructor does not check that the
 * start comes before the end.
 */
package com.esri.core.map;

import java.io.Serializable;

/**
 * A span of time, from start to end in milliseconds since the epoch.
 */
public class TimeExtent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long startTime;
	private final long endTime;

	public TimeExtent(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
