// Stand-in for the maker's common library: closes streams quietly.
package com.seldavex.common.util;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.LoggerFactory;

/**
 * Null-safe closing of several resources at once.
 */
public final class Closer {

	private Closer() {
	}

	/**
	 * Closes each one; a failure is logged and the rest are still closed.
	 */
	public static void close(Closeable... closeables) {
		close(true, closeables);
	}

	/**
	 * Closes each one and ignores failures.
	 */
	public static void closeQuietly(Closeable... closeables) {
		close(false, closeables);
	}

	private static void close(boolean logFailure, Closeable... closeables) {
		if (closeables == null)
			return;
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null)
					closeable.close();
			} catch (IOException e) {
				if (logFailure)
					LoggerFactory.getLogger(Closer.class).warn("Failed to close {}", closeable, e);
			}
		}
	}
}
