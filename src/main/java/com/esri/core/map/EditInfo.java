/*
 * Immutable record of one tracked action on a feature: the user, the time, and whether the action
 * was the creation or the last edit.
 */
package com.esri.core.map;

/**
 * Who created or last edited a feature and when, from the table's edit tracking fields.
 */
public class EditInfo {

	/** Whether the info tells of the feature's creation or of its last edit. */
	public enum ACTION_TYPE {
		CREATE, EDIT
	}

	private final String user;
	/**
	 * Long.MIN_VALUE means no date, the same value TimeConverter.toMillis gives for null.
	 */
	private final long date;
	private final ACTION_TYPE action;

	/**
	 * @param user the user name, possibly null
	 * @param date milliseconds since 1970, Long.MIN_VALUE for no date
	 */
	public EditInfo(String user, long date, ACTION_TYPE action) {
		this.user = user;
		this.date = date;
		this.action = action;
	}

	public String getUser() {
		return user;
	}

	public long getDate() {
		return date;
	}

	public ACTION_TYPE getAction() {
		return action;
	}
}
