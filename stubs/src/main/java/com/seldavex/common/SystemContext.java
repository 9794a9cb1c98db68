// Stand-in for the maker's common library: facts about the host the JVM runs on.
package com.seldavex.common;

/**
 * Facts about the host the JVM runs on.
 */
public final class SystemContext {

	private SystemContext() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String userHome() {
		return System.getProperty("user.home");
	}
}
