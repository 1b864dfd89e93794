package com.esri.core.symbol.advanced;

import java.util.Comparator;

/**
 * A class to compare two strings without being case sensitive. This comparator
 * is a helper class to the {@link Message} class for supporting
 * case-insensitive keys to the message properties.
 * 
 */
class CaseInsensitiveComparator implements Comparator<Object> {

	/**
	 * Compares the two strings in lower case.
	 * 
	 * @param s1
	 *            a string to compare
	 * @param s2
	 *            another string to compare
	 * @return difference between the strings
	 */
	public int compareIgnoreCase(String s1, String s2) {
		// Two keys that differ only in case compare as 0, e.g. "_Type" and "_TYPE". A null
		// argument throws NullPointerException.
		return s1.toLowerCase().compareTo(s2.toLowerCase());
	}

	/**
	 * Compares two strings in a case-insensitive way
	 * 
	 * @param s1
	 *            a string to compare
	 * @param s2
	 *            another string to compare
	 * @return difference between the strings
	 */
	@Override
	public int compare(Object s1, Object s2) {
		// Any non-String key makes the owning TreeMap throw ClassCastException.
		return compareIgnoreCase((String) s1, (String) s2);
	}

}
