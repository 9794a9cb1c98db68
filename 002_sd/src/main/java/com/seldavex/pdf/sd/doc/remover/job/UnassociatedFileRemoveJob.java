/*
 * Walks two configured root trees, resource and cache, each laid out as year/month/date
 * directories, and deletes entries whose leading numeric id has no live PdfResource in
 * persistence. execute resets the shared counters before each tree, so each tree's debug summary
 * reports only its own deletions. In the resource tree, files whose names end in "pdf" or "dap"
 * are handed to PdfResourceManager to delete their associated files. In the cache tree, whole
 * sub-directories are removed recursively. After each level is processed, its directory is listed
 * again and deleted if empty, so pruning runs bottom-up.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.env.Config;
import com.seldavex.common.io.file.FileDescriptor;
import com.seldavex.common.lang.Beans;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.PersistenceService;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class UnassociatedFileRemoveJob extends AbstractRemoveJob {

	/**
	 * Bytes counted as deleted in the tree currently being walked; resetData clears it between the
	 * resource pass and the cache pass.
	 */
	long totalDeletedSize = 0;
	private long totalDeletedCount = 0;

	/**
	 * Both roots are read once, at construction; if a root cannot be listed, the matching pass
	 * returns without doing anything.
	 */
	String resourceDir = Config.getProperty("com.seldavex.pdf.resource.root.dir");
	String cacheDir = Config.getProperty("com.seldavex.pdf.cache.root.dir");

	PdfResourceManager manager = Beans.bean(PdfResourceManager.class);
	PersistenceService persistenceService = Beans.bean(PersistenceService.class);

	public UnassociatedFileRemoveJob(RemoveInfo info) {
		super(info);
	}

	@Override
	protected void execute() {

		// Without this reset, the cache summary would include the resource pass's totals, because
		// both passes share the counters.
		resetData();

		inspectResourceDirectory();
		
		resetData();
		
		inspectCacheDirectory();

	}

	private void resetData() {
		totalDeletedSize = 0;
		totalDeletedCount = 0;
	}

	private void inspectCacheDirectory() {
		File cacheDirectory = new File(cacheDir);
		File[] years = cacheDirectory.listFiles();

		if(years == null) {
			return;
		}

		for(File year : years) {
			inspectYearDirectory(year, Boolean.TRUE);
		}

		// The size is shown in MB with two decimals, e.g. 3145728 bytes / 1048576.0 = "3.00".
		getLogger().debug("Total {} MB of directories[No of {}] are deleted at [{}].", 
				String.format("%.2f",totalDeletedSize/1048576.0), totalDeletedCount, cacheDirectory);
	}

	private void inspectResourceDirectory() {
		File resourceDirectory = new File(resourceDir);
		File[] years = resourceDirectory.listFiles();

		if(years == null) { // not a listable directory
			return;
		}

		for(File year : years) {
			inspectYearDirectory(year, Boolean.FALSE);
		}

		getLogger().debug("Total {} MB of documents[No of {}] are deleted at [{}].", 
				String.format("%.2f",totalDeletedSize/1048576.0), totalDeletedCount, resourceDirectory);
	}

	private void inspectYearDirectory(File year, boolean dir) {
		// Only all-digit names are walked; any other entry at this level, such as "tmp", is logged
		// and left in place.
		if(!year.getName().matches("\\d+")) {
			getLogger().debug("Skipped exploring because it's unknown file. [{}]", year.getAbsolutePath());
			return;
		}

		getLogger().debug("Removing year-directory[{}][{}]", year, dir);
		File[] months = listOrderedChildren(year);

		if(months == null) { // year directory is empty or could not be listed
			return;
		}

		for(File month : months) {
			inspectMonthDirectory(month, dir);
		}

		// The year is listed again after its months are processed, so the emptiness check sees
		// only what survived; a null result also covers a year that cannot be listed.
		months = listOrderedChildren(year);
		
		if(months == null || months.length == 0) { // if there is empty directory after inspection, delete those.
			boolean deleted = year.delete();
			if(deleted) getLogger().debug("Year directory [{}] deleted.", year.getAbsolutePath());
			else getLogger().debug("Year directory [{}] not deleted.", year.getAbsolutePath());
		}
	}

	/**
	 * Returns null for both empty and unlistable directories, so callers need one check. Sorting
	 * gives a fixed path order for traversal.
	 */
	private File[] listOrderedChildren(File directory) {
		File[] files = directory.listFiles();
		if(files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		return files;
	}

	/**
	 * Inspects each date directory: cache sub-directories when {@code dir} is true, *.pdf and *.dap resource files otherwise.
	 */
	private void inspectMonthDirectory(File month, boolean dir) {
		File[] dates = listOrderedChildren(month);

		if(dates == null) { // month directory is empty or could not be listed
			return;
		}

		for(File date : dates) {
			// The flag chosen by the caller decides cache handling (sub-directories) or resource
			// handling (files) for every date under this month.
			if(dir){
				inspectDirectoriesInDateDirectory(date);
			}
			else{
				inspectResourceInDateDirectory(date);
			}
		}

		dates = listOrderedChildren(month);
		
		if(dates == null || dates.length == 0) { // if there is empty directory after inspection, delete those.
			boolean deleted = month.delete();
			if(deleted) getLogger().debug("Month directory [{}] deleted.", month.getAbsolutePath());
			else getLogger().debug("Month directory [{}] not deleted.", month.getAbsolutePath());
		}
	}

	private void inspectDirectories(File[] directories) {
		if(directories == null) {
			return;
		}

		// Each directory is tried on its own, so an exception, e.g. NumberFormatException from a
		// ".misc" name with a non-numeric prefix, is logged and the loop goes on.
		for(File directory : directories) {
			try {
				inspectDirectory(directory);
			}
			catch(Exception e) {
				getLogger().warn("Exception occured during inspecting directory."+ FileDescriptor.of(directory), e);
			}
		}
	}

	private void inspectDirectory(File directory) {
		Long streamdocsId = extractStreamdocsId(directory);
		// A null id means the directory name is not recognised, so it is kept.
		if(streamdocsId == null) {
			return;
		}

		PdfResource pdfResource = persistenceService.fetch(streamdocsId);
		// A directory counts as dead both when no record exists and when the record is flagged
		// deleted.
		boolean isAlive = pdfResource != null && pdfResource.isDeleted() == false;
		if(isAlive == false) {
			getLogger().debug("Found dead cache(misc) resource. {}", FileDescriptor.of(directory));
			removeDeadDirectory(directory, streamdocsId);
		}
	}

	private void removeDeadDirectory(File directory, Long streamdocsId) {
		deleteDirectory(directory);
	}

	/**
	 * Depth-first removal. Only files are counted, and only when delete returned true and the file
	 * no longer exists. The final directory.delete succeeds only if every child is gone; its
	 * result is ignored.
	 */
	private void deleteDirectory(File directory) {
		File[] files = listOrderedChildren(directory);

		if(files == null || files.length == 0) {
			directory.delete();
			return;
		}

		for(File file : files) {
			if(file.isDirectory()) {
				deleteDirectory(file);
			}
			else {
				long size = file.length();
				boolean deleted = file.delete();
				if(deleted && file.exists() == false) {
					totalDeletedCount++;
					totalDeletedSize += size;
				}
			}
		}

		directory.delete();
	}

	private void inspectDirectoriesInDateDirectory(File date) {
		// Only sub-directories are inspected; plain files stay, and any survivor keeps the date
		// directory from being removed below.
		File[] directories = date.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		});

		inspectDirectories(directories);

		// delete date directory if there are no files and sub directories
		directories = listOrderedChildren(date);
		if(directories == null || directories.length == 0) {
			date.delete();
		}
	}

	private void inspectResourceInDateDirectory(File dateDir) {
		File[] resourceFiles = listResourceFiles(dateDir);

		// This sum includes the size of every dead resource found, even where
		// deleteAssociatedFiles returned false, whereas the running totals count only successful
		// deletions.
		long removedFileSize = inspectResourceFiles(resourceFiles);

		getLogger().debug("Removed file size at {} is {} MB", dateDir.getAbsolutePath(), String.format("%,.2f", removedFileSize/1048576.0));

		resourceFiles = listOrderedChildren(dateDir);
		if(resourceFiles == null || resourceFiles.length == 0) {
			boolean deleted = dateDir.delete();
			if(deleted) getLogger().debug("Date directory [{}] deleted.", dateDir.getAbsolutePath());
			else getLogger().debug("Date directory [{}] not deleted.", dateDir.getAbsolutePath());
		}
	}

	private File[] listResourceFiles(File date) {
		return date.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The match is on the name's ending without a dot, so "xpdf" matches too.
				return pathname.getName().endsWith("pdf") || pathname.getName().endsWith("dap");
			}
		});
	}

	private long inspectResourceFiles(File[] resourceFiles) {
		if(resourceFiles == null) {
			return 0;
		}

		long removedFileSize = 0;
		for(File resourceFile : resourceFiles) {
			removedFileSize += inspectResourceFile(resourceFile);
		}

		return removedFileSize;
	}

	/**
	 * decides if the resource file is dead and delete if required
	 */
	private long inspectResourceFile(File resourceFile) {
		if(resourceFile == null) {
			return 0;
		}

		Long streamdocsId = extractStreamdocsId(resourceFile);
		if(streamdocsId == null) {
			getLogger().debug("Skipped inspecting file : {} because it doesn't contain streamdocs id.", resourceFile.getAbsolutePath());
			return 0;
		}

		PdfResource resource = persistenceService.fetch(streamdocsId);
		// A file with no database record gets a transient PdfResource built from its own location
		// and flagged deleted, so it goes through the same removal path as a soft-deleted record.
		if(resource == null) {
			resource = new PdfResource();
			resource.setId(streamdocsId);
			resource.setParentDirPath(resourceFile.getParentFile().getAbsolutePath());
			resource.setFileName(resourceFile.getName());
			resource.setDeleted(true);
		}

		if(resource.isDeleted()) {
			getLogger().debug("Found dead resource. {}", FileDescriptor.of(resourceFile));
			return removeDeadResource(resource);
		}

		return 0;
	}

	private long removeDeadResource(PdfResource resource) {
		// The size is read before the delete call and returned whether or not deletion succeeded.
		long associatedFileSize = resource.associatedFileSize();

		boolean deleted = manager.deleteAssociatedFiles(resource);
		if(deleted) {
			totalDeletedSize += associatedFileSize;
			totalDeletedCount ++;
		}

		return associatedFileSize;
	}

	/**
	 * Two name forms are understood. For "<digits>.misc", the five-character suffix is cut off,
	 * e.g. "1234.misc" gives 1234. Otherwise the text before the first underscore must pass
	 * StringUtils.isDigit, e.g. "1234_a.pdf" gives 1234. A name without an underscore is tested
	 * whole, so "1234.pdf" yields null with a warning.
	 */
	private Long extractStreamdocsId(File resourceFile) {
		if(resourceFile == null) {
			return null;
		}

		String name = resourceFile.getName();

		// cache
		if(name.endsWith(".misc")) {
			return Long.valueOf(name.substring(0, name.length() - 5));
		}

		String[] split = name.split("_");
		if(split == null || split.length == 0) {
			return null;
		}

		String probablyStreamdocsId = split[0];
		if(StringUtils.isDigit(probablyStreamdocsId)) {
			return Long.valueOf(probablyStreamdocsId);
		}

		getLogger().warn("Unknown resource file : {}", FileDescriptor.of(resourceFile));

		return null;
	}

}
