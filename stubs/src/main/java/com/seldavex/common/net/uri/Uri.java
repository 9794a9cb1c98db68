// Stand-in for the maker's common library: tells a file path from a URI.
package com.seldavex.common.net.uri;

public final class Uri {

	private Uri() {
	}

	/**
	 * True for a plain file system path ("/a/b", "a/b", "C:\a", "C:/a"), false for a URI with a
	 * scheme of two or more characters ("file:/a", "http://h/a").
	 */
	public static boolean isFilePath(String identifier) {
		return identifier != null && !identifier.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]+:.*");
	}
}
