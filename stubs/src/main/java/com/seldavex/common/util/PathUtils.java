// Stand-in for the maker's common library: paths that cannot climb above their root.
package com.seldavex.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PathUtils {

	private static final Pattern PREFIX = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*:(//[^/?#]*)?)?(.*)$", Pattern.DOTALL);

	private PathUtils() {
	}

	/**
	 * Resolves "." and ".." segments of a path or URI path so that it cannot climb above its
	 * root; a ".." with nothing left to remove is dropped. The scheme, authority, query and
	 * fragment are kept as they are; '\' counts as a separator, and "%2e%2e" as "..".
	 */
	public static String assureSafePath(String path) {
		if (path == null)
			return null;
		Matcher m = PREFIX.matcher(path);
		m.matches();
		String prefix = m.group(1) == null ? "" : m.group(1);
		String rest = m.group(3);
		int end = indexOfAny(rest, "?#");
		String suffix = rest.substring(end);
		String[] segments = rest.substring(0, end).split("[/\\\\]", -1);

		int root = segments[0].isEmpty() ? 1 : 0;
		Deque<String> kept = new ArrayDeque<>();
		for (int i = 0; i < segments.length; i++) {
			String decoded = decode(segments[i]);
			if (".".equals(decoded) || "..".equals(decoded)) {
				if ("..".equals(decoded) && kept.size() > root)
					kept.removeLast();
				if (i == segments.length - 1)
					kept.addLast("");
			} else if (!segments[i].isEmpty() || i < root || i == segments.length - 1) {
				kept.addLast(segments[i]);
			}
		}
		return prefix + String.join("/", kept) + suffix;
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++)
			if (chars.indexOf(s.charAt(i)) >= 0)
				return i;
		return s.length();
	}

	private static String decode(String segment) {
		try {
			return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			return segment;
		}
	}
}
