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
		if (closeables == null)
			return;
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null)
					closeable.close();
			} catch (IOException e) {
				LoggerFactory.getLogger(Closer.class).warn("Failed to close {}", closeable, e);
			}
		}
	}

	/**
	 * Closes each one and ignores failures.
	 */
	public static void closeQuietly(Closeable... closeables) {
		if (closeables == null)
			return;
		for (Closeable closeable : closeables) {
			try {
				if (closeable != null)
					closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
