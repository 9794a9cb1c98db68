// Stand-in for the maker's common library: empty and blank string checks.
package com.seldavex.common.util;

/**
 * String tests with commons-lang3 semantics.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isEmpty(cs);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(cs);
	}

	public static boolean isBlank(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isBlank(cs);
	}

	public static String defaultIfEmpty(String str, String defaultStr) {
		return org.apache.commons.lang3.StringUtils.defaultIfEmpty(str, defaultStr);
	}

	public static String defaultIfBlank(String str, String defaultStr) {
		return org.apache.commons.lang3.StringUtils.defaultIfBlank(str, defaultStr);
	}

	/**
	 * True for a non-empty string of Unicode digits only.
	 */
	public static boolean isNumeric(CharSequence cs) {
		return org.apache.commons.lang3.StringUtils.isNumeric(cs);
	}

	public static boolean isNotNumeric(CharSequence cs) {
		return !isNumeric(cs);
	}

	/**
	 * True for a non-empty string of ASCII digits 0-9 only.
	 */
	public static boolean isDigit(String str) {
		return str != null && str.matches("[0-9]+");
	}

	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}
}
