// Stand-in for the maker's common library: reads a whole file.
package com.seldavex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a whole file.
 */
public class FileOperator {

	private final File file;

	public FileOperator(File file) {
		this.file = file;
	}

	public byte[] toByteArray() {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The content as UTF-8 text.
	 */
	@Override
	public String toString() {
		return new String(toByteArray(), StandardCharsets.UTF_8);
	}
}
