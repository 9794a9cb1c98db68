// Stand-in for the maker's common library: file names, base names and extensions.
package com.seldavex.common.util;

import org.apache.commons.io.FilenameUtils;

/**
 * File name handling on strings; both '/' and '\' separate path segments.
 */
public final class FileNameUtils {

	private FileNameUtils() {
	}

	/**
	 * The extension without the dot, "" if there is none, null for null.
	 */
	public static String getExtension(String name) {
		return FilenameUtils.getExtension(name);
	}

	public static String removeExtension(String name) {
		return FilenameUtils.removeExtension(name);
	}

	public static String getBaseName(String name) {
		return FilenameUtils.getBaseName(name);
	}

	public static String getName(String path) {
		return FilenameUtils.getName(path);
	}

	/**
	 * The path without its last segment and without a trailing separator ("/" stays "/").
	 */
	public static String getParent(String path) {
		return FilenameUtils.getFullPathNoEndSeparator(path);
	}

	/**
	 * Replaces (or adds) the extension; the new extension is given without a dot.
	 */
	public static String changeExtension(String name, String extension) {
		String base = FilenameUtils.removeExtension(name);
		return extension == null || extension.isEmpty() ? base : base + "." + extension;
	}

	public static boolean isPdfFile(String name) {
		return "pdf".equalsIgnoreCase(getExtension(name));
	}

	public static boolean isDapFile(String name) {
		return "dap".equalsIgnoreCase(getExtension(name));
	}
}
