// Stand-in for the maker's common library: copies, moves and deletes files and folders.
package com.seldavex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import org.slf4j.LoggerFactory;

/**
 * File operations on top of commons-io and java.nio. Text is UTF-8 unless a charset is given.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies a file, replacing the target. False (and a log entry) when the copy fails.
	 */
	public static boolean copyFile(File from, File to) {
		try {
			org.apache.commons.io.FileUtils.copyFile(from, to);
			return true;
		} catch (IOException | RuntimeException e) {
			LoggerFactory.getLogger(FileUtils.class).debug("Failed to copy [{}] to [{}]", from, to, e);
			return false;
		}
	}

	public static boolean copyFile(String from, String to) {
		return copyFile(new File(from), new File(to));
	}

	/**
	 * Moves a file or directory, replacing a target file.
	 */
	public static void rename(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void rename(String from, String to) throws IOException {
		rename(new File(from), new File(to));
	}

	/**
	 * Writes the text, replacing the file.
	 */
	public static void saveAs(File file, String text) throws IOException {
		saveAs(file, text, true);
	}

	/**
	 * Writes the text and creates missing parent directories. An existing file is replaced only
	 * with overwrite set; otherwise FileAlreadyExistsException.
	 */
	public static void saveAs(File file, String text, boolean overwrite) throws IOException {
		if (!overwrite && file.exists())
			throw new FileAlreadyExistsException(file.getPath());
		org.apache.commons.io.FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	public static String readFileToString(File file) {
		return readFileToString(file, StandardCharsets.UTF_8);
	}

	public static String readFileToString(File file, Charset charset) {
		try {
			return org.apache.commons.io.FileUtils.readFileToString(file, charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * True if the file (or empty directory) was deleted.
	 */
	public static boolean deleteFile(File file) {
		return file != null && file.delete();
	}

	public static boolean deleteFile(String path) {
		return path != null && deleteFile(new File(path));
	}

	/**
	 * Deletes a directory tree (or a file). True if nothing is left.
	 */
	public static boolean deleteDir(File dir) {
		return dir != null && (org.apache.commons.io.FileUtils.deleteQuietly(dir) || !dir.exists());
	}

	public static boolean deleteDir(String dir) {
		return dir != null && deleteDir(new File(dir));
	}

	/**
	 * Deletes everything inside the directory and keeps the directory.
	 */
	public static void deleteChildren(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children != null)
			for (File child : children)
				org.apache.commons.io.FileUtils.deleteQuietly(child);
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	public static boolean existsFile(File file) {
		return file != null && file.isFile();
	}

	public static boolean notExistsFile(File file) {
		return !existsFile(file);
	}

	public static boolean notExistsFile(String path) {
		return path == null || notExistsFile(new File(path));
	}

	public static boolean notExistsDir(String path) {
		return path == null || !new File(path).isDirectory();
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * The directory's entries, or with recursive every file of the tree. Never null.
	 */
	public static File[] listFiles(String dir, boolean recursive) {
		File directory = new File(dir);
		if (!directory.isDirectory())
			return new File[0];
		if (!recursive) {
			File[] files = directory.listFiles();
			return files == null ? new File[0] : files;
		}
		Collection<File> files = org.apache.commons.io.FileUtils.listFiles(directory, null, true);
		return files.toArray(new File[0]);
	}

	/**
	 * Writes the JSON documents of the files as one JSON array: [f1,f2,...].
	 */
	public static void concatAsJsonArray(File[] jsonFiles, File out) {
		try (Writer writer = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8)) {
			writer.write('[');
			for (int i = 0; i < jsonFiles.length; i++) {
				if (i > 0)
					writer.write(',');
				writer.write(readFileToString(jsonFiles[i]).trim());
			}
			writer.write(']');
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
