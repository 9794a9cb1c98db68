/*
 * Deletes single files and whole directory trees, handing anything that survives a failed or
 * ineffective delete to FileScavenger.clean. The public entry points report success as a boolean.
 * The private chain deleteDir, deleteDirectory, cleanDirectory and forceDelete recurses depth
 * first, deleting each entry before its parent, and deleteDir turns any exception from that chain
 * into false. All logging goes to the logger of StreamDocsCore.
 */
package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.io.file.FileDescriptor;
import com.seldavex.common.io.file.FileScavenger;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDeleter {
	private static final Logger logger() {
		return LoggerFactory.getLogger(StreamDocsCore.class);
	}

	private FileDeleter() {
	}
	
	/**
	 * Returns File.delete's own answer; the scavenger is called only when the file still exists
	 * afterwards, whether or not delete reported success.
	 */
	public static boolean tryDeleteFile(File fileToDelete) {
		boolean deleted = fileToDelete.delete();
		if (deleted) {
			if (fileToDelete.exists()) {
				logger().debug("file deletion api says successful. but the file still exists. file : {}",
						FileDescriptor.of(fileToDelete));
				FileScavenger.getInstance().clean(fileToDelete);
			}
		} else {
			if (fileToDelete.exists()) {
				logger().debug("deleting file failed.  file : {}: ", FileDescriptor.of(fileToDelete));
				FileScavenger.getInstance().clean(fileToDelete);
			}
		}
		return deleted;
	}

	public static boolean tryDelete(File... files) {
		// Starts true so an empty argument list reports success, and each entry is still tried
		// after an earlier one fails.
		boolean allDeleted = true;
		for (File file : files) {
			if (file.isDirectory()) {
				if(!tryDeleteDirectory(file)) {
					allDeleted = false;
				}
			} else {
				if(!tryDeleteFile(file)) {
					allDeleted = false;
				}
			}
		}
		return allDeleted;
	}

	public static boolean tryDeleteDirectory(File directory) {
		if (!directory.exists()) {
			return true;
		}
		boolean deleted = deleteDir(directory);
		if (deleted) {
			if (directory.exists()) {
				logger().debug("file deletion api says successful. but the directory still exists. file : {}",
						FileDescriptor.of(directory));
				FileScavenger.getInstance().clean(directory);
			}
		} else {
			if (logger().isDebugEnabled()) {
				logger().debug("deleting directory failed.  file : {}: ", FileDescriptor.of(directory));
			}
			FileScavenger.getInstance().clean(directory);
		}
		return deleted;
	}
	

	/**
	 * 디렉토리를 지운다.
	 */
	private static boolean deleteDir(File targetDir) {
		if (!targetDir.exists()) {
			return true;
		}
		if (!targetDir.isDirectory()) {
			logger().debug(" {}이(은) 디렉토리가 아닙니다.", targetDir, FileUtils.class);
			return targetDir.delete();
		}
		try {
			deleteDirectory(targetDir);
			return true;
		} catch (Exception e) {
			logger().debug("Faild to deleteDirectory - {}", targetDir, e);
			return false;
		}
	}
	

	/**
	 * Recursively delete a directory.
	 * 
	 * @param directory
	 *            directory to delete.
	 * @throws IOException
	 *             if file or files under it cannot be deleted.
	 */
	private static boolean deleteDirectory(File directory) throws IOException {
		if (!directory.exists()) {
			return true;
		}
		// A symbolic link is removed as a link only: its target's contents are not cleaned, so the
		// walk never leaves the tree through a link.
		if (!isSymlink(directory)) {
			boolean deleted = cleanDirectory(directory);
			if (!deleted) {
				return false;
			}
		}
		if (!directory.delete()) {
			throw new StreamDocsException(SdErrors.IO_RESOURCE_DELETE)
					.message("Unable to delete directory %s.", FileDescriptor.of(directory));
		}
		return true;
	}

	/**
	 * Cleans a directory without deleting it.
	 * 
	 * @param directory
	 *            directory to clean.
	 * @throws IOException
	 *             in case cleaning is unsuccessful.
	 */
	private static boolean cleanDirectory(File directory) throws IOException {
		if (!directory.exists()) {
			return true;
		}
		if (!directory.isDirectory()) {
			logger().debug("{} is not a directory.gonna delete the file which was considered as directory.", directory);
			return directory.delete();
		}
		File[] files = directory.listFiles();
		if (files == null) { // null if security restricted
			throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND)
					.message("Failed to list contents of " + FileDescriptor.of(directory));
		}
		IOException exception = null;
		// A false from any entry stops the walk at once. An IOException is remembered and the loop
		// goes on, so the last such exception is rethrown only after every entry has been tried.
		for (File file : files) {
			try {
				boolean deleted = forceDelete(file);
				if(!deleted) {
					return false;
				}
			} catch (IOException ioe) {
				exception = ioe;
			}
		}
		if (null != exception) {
			throw exception;
		}
		return true;
	}

	/**
	 * Deletes a file. If file is a directory, delete it and all
	 * sub-directories.
	 * 
	 * @param file
	 *            file or directory to delete
	 * @throws IOException
	 *             in case directory deletion is unsuccessful
	 */
	private static boolean forceDelete(File file) throws IOException {
		return file.isDirectory() ? deleteDirectory(file) : deleteFile(file);
	}

	private static boolean deleteFile(File fileToDelete) {
		boolean deleted = fileToDelete.delete();
		// The debug check wraps both branches, so the still-exists probe after delete runs only
		// when debug logging is on.
		if (logger().isDebugEnabled()) {
			if (deleted) {
				if (fileToDelete.exists()) {
					logger().debug("file deletion api says successful. but the file still exists. file : {}",
							FileDescriptor.of(fileToDelete));
				}
			} else {
				logger().debug("could not delete fileToDelete[{}]", fileToDelete);
			}
		}
		return deleted;
	}

	/**
	 * 파일이 시스템 링크인지 검사한다.
	 */
	private static boolean isSymlink(File file) throws IOException {
		if (file == null) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("File must not be null");
		}
		// On Windows no directory is treated as a link, so deleteDirectory always descends.
		if (StreamdocsConstants.WINDOWS) {
			return false;
		}
		// The parent is made canonical first so only the last path element can differ. For
		// example, for /data/link pointing at /data/real, the canonical form /data/real differs
		// from the absolute /data/link and the result is true.
		File fileInCanonicalDir = null;
		if (file.getParent() == null) {
			fileInCanonicalDir = file;
		} else {
			File canonicalDir = file.getParentFile().getCanonicalFile();
			fileInCanonicalDir = new File(canonicalDir, file.getName());
		}
		return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
	}
	
}
