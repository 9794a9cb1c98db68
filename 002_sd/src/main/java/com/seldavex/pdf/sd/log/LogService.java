/*
 * Lists, pages, serves and deletes the .log files in the directory named by the logback property
 * SD_LOG_ROOT. fetchLogMap filters files by modification time and extension, sorts them, cuts out
 * one page and returns it under "resources", with the paging figures under "pageInfo".
 * fetchLogFile and deleteLogFile accept only a bare file name inside that directory.
 */
package com.seldavex.pdf.sd.log;

import ch.qos.logback.classic.LoggerContext;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogService {

	/**
	 * The cast requires logback to be the active SLF4J binding.
	 */
	private String getLogRoot() {
		return ((LoggerContext)LoggerFactory.getILoggerFactory()).getProperty("SD_LOG_ROOT");
	}
	
	/**
	 * Example: 25 matching files, listingCount 10 and pageIndex 2 give firstResult 20, entries 20
	 * to 24, and totalPage 2 + 1 = 3; a pageIndex past the end returns no resources but full
	 * pageInfo.
	 */
	public Map<String, Object> fetchLogMap(Date startDate, Date endDate, Integer pageIndex, Integer listingCount, String orderBy, Boolean ascending) {
		File[] logFileArray = new File(getLogRoot()).listFiles(filter(startDate, endDate));
		Map<String, Object> resultMap = new HashMap<>();
		List<Object> logList = new LinkedList<>();

		Arrays.sort(logFileArray, comparator(orderBy, ascending));

		// A null or negative pageIndex becomes the first page.
		pageIndex = Math.max(0, null == pageIndex ? 0 : pageIndex);
		// No listingCount, or the default -1, lists every file on one page, as the other paged lists do;
		// so does 0, which would divide by zero below.
		if (null == listingCount || listingCount < 1) {
			listingCount = Math.max(1, logFileArray.length);
		}
		int firstResult = pageIndex * listingCount;

		int size = firstResult + listingCount;
		for (int i = firstResult; i < size && i < logFileArray.length; ++i) {
			File logFile = logFileArray[i];
			Map<Object, Object> log = new LinkedHashMap<>();
			log.put("name", logFile.getName());
			// A file removed after listing is still reported, with its name only.
			if (logFile.exists()) {
				log.put("size", logFile.length());
				log.put("lastModifiedAt", logFile.lastModified());
			}

			logList.add(log);
		}

		Map<String, Object> pageInfo = new HashMap<>();
		int totalCount = logFileArray.length;
		// Together with the remainder check below, this rounds up: a partial last page counts as a
		// page.
		int totalPage = Math.max(0, totalCount / listingCount);
		if ((totalCount % listingCount) > 0) {
			totalPage += 1;
		}
		pageInfo.put("pageIndex", pageIndex);
		pageInfo.put("listingCount", listingCount);
		pageInfo.put("totalCount", totalCount);
		pageInfo.put("totalPage", totalPage);

		resultMap.put("resources", logList);
		resultMap.put("pageInfo", pageInfo);

		return resultMap;
	}
	
	private FileFilter filter(final Date startDate, final Date endDate) {

		return new FileFilter() {
			
			@Override
			public boolean accept(File file) {
				// The date range applies only when both bounds are given, and both bounds are
				// inclusive.
				if (null != startDate && null != endDate) {
					long lastModified = file.lastModified();
					if (lastModified < startDate.getTime() || lastModified > endDate.getTime()) {
						return false;
					}
				}
				
				// The extension check ignores case, so ".LOG" also matches.
				return file.getName().toLowerCase().endsWith(".log");
			}
		};
	}
	
	private Comparator<File> comparator(final String orderBy, final Boolean ascending) {
		
		return new Comparator<File>() {
			
			@Override
			public int compare(File f1, File f2) {
				int result = 0;

				// Any other orderBy, including null, sorts by file name.
				if ("lastModified".equals(orderBy)) {
					result = f2.lastModified() == f1.lastModified() ? 0 : (f1.lastModified() < f2.lastModified() ? -1 : 1);
				} else if ("size".equals(orderBy)) {
					long f2length = f2.length();
					long f1length = f1.length();
					
					result = f2length == f1length ? 0 : (f1length < f2length ? -1 : 1); 
				} else {
					result = f1.getName().compareTo(f2.getName());
				}

				// Only an explicit false reverses the order; null sorts ascending.
				return (null != ascending && !ascending) ? -result : result;
			}
		};
	}

	// accepts only a plain file name that stays directly under the log root
	private boolean isPlainName(String fileName) {
		return fileName.equals(new File(fileName).getName()) && !".".equals(fileName) && !"..".equals(fileName);
	}
	
	/**
	 * An unsafe name and a missing file both raise IO_RESOURCE_NOT_FOUND.
	 */
	public File fetchLogFile(String fileName) {
		File target = new File(getLogRoot(), fileName);
		if (!isPlainName(fileName) || !target.exists()) {
			throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND).message("target LogFile not exist");
		}
		
		return target;
	}
	
	/**
	 * An unsafe name is ignored and a failed delete is not reported.
	 */
	public void deleteLogFile(String fileName) {
		if (isPlainName(fileName)) {
			new File(getLogRoot(), fileName).delete();
		}
	}
}
