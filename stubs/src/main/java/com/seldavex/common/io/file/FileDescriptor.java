// Stand-in for the maker's common library: describes a file for logs.
package com.seldavex.common.io.file;

import java.io.File;
import java.util.Date;

/**
 * Describes a file for logs: path, existence, kind, size and modification time.
 */
public final class FileDescriptor {

	private final File file;

	private FileDescriptor(File file) {
		this.file = file;
	}

	public static FileDescriptor of(File file) {
		return new FileDescriptor(file);
	}

	@Override
	public String toString() {
		if (file == null)
			return "null";
		if (!file.exists())
			return "[" + file.getAbsolutePath() + " (not exists)]";
		return "[" + file.getAbsolutePath() + " (" + (file.isDirectory() ? "directory" : "file, " + file.length() + " bytes")
				+ ", r" + (file.canRead() ? "+" : "-") + "w" + (file.canWrite() ? "+" : "-")
				+ ", modified " + new Date(file.lastModified()) + ")]";
	}
}
