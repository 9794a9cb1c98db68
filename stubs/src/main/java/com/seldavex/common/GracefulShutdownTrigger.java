// Stand-in for the maker's common library: stops the library's background work at shutdown.
package com.seldavex.common;

import com.seldavex.common.io.file.FileScavenger;

/**
 * Stops the library's background work when the application shuts down: the file scavenger.
 */
public final class GracefulShutdownTrigger {

	private static final GracefulShutdownTrigger INSTANCE = new GracefulShutdownTrigger();

	private GracefulShutdownTrigger() {
	}

	public static GracefulShutdownTrigger getInstance() {
		return INSTANCE;
	}

	public void shutdown() {
		FileScavenger.getInstance().shutdown();
	}
}
