/*
 * Holds a layer's time settings, set through setters, and writes them as one JSON object.
 */
package com.esri.core.map;

import java.io.Serializable;

/**
 * How a layer of a map service is drawn in time: whether it uses time at all, whether it shows
 * everything up to the time asked for, and by how much its time is shifted.
 */
public class TimeOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Time is used unless turned off; the other settings start as false, 0 and no units.
	 */
	private boolean useTime = true;
	private boolean timeDataCumulative;
	private int timeOffset;
	private String timeOffsetUnits;

	public void setUseTime(boolean useTime) {
		this.useTime = useTime;
	}

	public void setTimeDataCumulative(boolean timeDataCumulative) {
		this.timeDataCumulative = timeDataCumulative;
	}

	/** The shift in units such as esriTimeUnitsDays. */
	public void setTimeOffset(int timeOffset, String timeOffsetUnits) {
		this.timeOffset = timeOffset;
		this.timeOffsetUnits = timeOffsetUnits;
	}

	/** The REST layerTimeOptions entry. */
	public String toJson() {
		// The defaults give {"useTime":true,"timeDataCumulative":false,"timeOffset":0};
		// setTimeOffset(2, "esriTimeUnitsDays") adds ,"timeOffsetUnits":"esriTimeUnitsDays", with
		// the units put between quotes as given.
		return "{\"useTime\":" + useTime + ",\"timeDataCumulative\":" + timeDataCumulative + ",\"timeOffset\":"
				+ timeOffset + (timeOffsetUnits == null ? "" : ",\"timeOffsetUnits\":\"" + timeOffsetUnits + "\"") + "}";
	}
}
