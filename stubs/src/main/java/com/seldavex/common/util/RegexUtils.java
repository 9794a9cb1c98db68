// Stand-in for the maker's common library: the first match of a pattern.
package com.seldavex.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtils {

	private RegexUtils() {
	}

	/**
	 * The first match of the regex in the input, or null.
	 */
	public static String getFirstMatched(String input, String regex) {
		if (input == null)
			return null;
		Matcher m = Pattern.compile(regex).matcher(input);
		return m.find() ? m.group() : null;
	}
}
