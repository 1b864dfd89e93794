/*
 * Formats a field value as text with a fixed number of decimal places and optional grouping, using
 * the default locale's number format.
 */
package com.esri.core.map.popup;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * A popup field's number format: the decimal places shown and whether digits are grouped.
 */
public class PopupFieldFormat {

	private final int places;
	private final boolean digitSeparator;

	public PopupFieldFormat(int places, boolean digitSeparator) {
		this.places = places;
		this.digitSeparator = digitSeparator;
	}

	public int getPlaces() {
		return places;
	}

	public boolean isDigitSeparator() {
		return digitSeparator;
	}

	/**
	 * A number, or text that reads as one, rounded to the places and grouped as set; other values
	 * give their text.
	 *
	 * @throws ParseException when the value is text that is not a number
	 */
	public String formattedValue(Object value) throws ParseException {
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		Number number;
		if (value instanceof Number)
			number = (Number) value;
		else if (value instanceof String)
			number = format.parse((String) value);
		else
			return String.valueOf(value);
		format.setMinimumFractionDigits(places);
		format.setMaximumFractionDigits(places);
		format.setGroupingUsed(digitSeparator);
		return format.format(number);
	}
}
