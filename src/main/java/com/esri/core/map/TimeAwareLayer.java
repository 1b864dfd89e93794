/*
 * Lets a layer report its time extent and time info, and have the interval it shows read and set.
 */
package com.esri.core.map;

/**
 * A layer whose features have times, drawn for a time interval.
 */
public interface TimeAwareLayer {

	TimeExtent getTimeExtent();

	TimeInfo getTimeInfo();

	TimeExtent getTimeInterval();

	void setTimeInterval(TimeExtent timeInterval);

	boolean isTimeAware();
}
