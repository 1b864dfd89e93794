/*
 * Null-tolerant text checks. isEmpty treats only null and "" as empty, while hasText also treats
 * white space as empty, so " " is not empty yet has no text.
 */
package com.esri.core.internal.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True when the text has a character other than white space. */
	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}
}
