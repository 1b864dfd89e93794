/*
 * Turns an attribute value that stands for a moment into epoch milliseconds. Long.MIN_VALUE stands
 * for no value, the same marker EditInfo uses for no date.
 */
package com.esri.core.internal.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates of attribute values as milliseconds since 1970.
 */
public final class TimeConverter {

	private TimeConverter() {
	}

	/**
	 * A number (milliseconds), Date or Calendar in milliseconds; Long.MIN_VALUE for null.
	 *
	 * @throws IllegalArgumentException for any other value
	 */
	public static long toMillis(Object value) {
		if (value == null)
			return Long.MIN_VALUE;
		// Any Number is taken as milliseconds already, and longValue truncates, so 1.9 gives 1.
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof Calendar)
			return ((Calendar) value).getTimeInMillis();
		// A String is rejected here even when it holds only digits.
		throw new IllegalArgumentException("Not a date: " + value);
	}
}
