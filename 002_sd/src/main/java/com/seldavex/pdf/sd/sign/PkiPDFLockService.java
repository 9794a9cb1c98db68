/*
 * Tracks per-document PKI work with lock files named <streamdocsId>.lock in the PKI locking
 * directory, each holding one count|epochMillis line. getPkiPdfState creates a missing lock and
 * answers PKI_PASS_NEW_PDF, or PKI_LOCKPROCESS_FAIL if creation keeps failing, and answers
 * PKI_LOCKING_PDF when a lock exists. healthCheck refreshes an existing lock, deleteLock removes
 * it, and createPkiPDFLockingMap reads every lock back through this class's accept filter. Only
 * getPkiPdfState is synchronized, so the other methods can run alongside it.
 */
package com.seldavex.pdf.sd.sign;

import com.seldavex.common.util.DateUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PkiPDFLockService implements FileFilter {

	private Logger logger = LoggerFactory.getLogger(PkiPDFLockService.class);
	
	public enum PKIPDFSTATE {
		PKI_LOCKPROCESS_FAIL,
		PKI_PASS_NEW_PDF,
		PKI_LOCKING_PDF
	}
	
	private final String LOCKINGFILEEXT = "lock";
	private final String LOCKINGFILEFORMAT = "%s." + LOCKINGFILEEXT;
	private final int LOCKINGRETRYCNT = 3;
	
	/**
	 * Matches any name ending in lock, the suffix writeLockFile uses.
	 */
	@Override
	public boolean accept(File f) {
		return f.getName().endsWith(LOCKINGFILEEXT);
	}
	
	/**
	 * Returns null when the directory is missing, when any file fails to read or parse, or when no
	 * locks exist; otherwise maps each id to its data.
	 */
	public Map<String, PKIPDFLockData> createPkiPDFLockingMap() {
		String lockingDir = StreamdocsUtils.pkiLockingDirPath();
		Map<String, PKIPDFLockData> pkiPDFLockingMap = new ConcurrentHashMap<>();
		
		File dir = new File(lockingDir);
		if(!dir.isDirectory())
			return null;
		
		File[] files = dir.listFiles(this);
		
		for(File file : files) {
			try {
				String line = FileUtils.readFileToString(file);
				PKIPDFLockData newData = new PKIPDFLockData(line);
				String fileName = file.getName();
				// The id is everything before the last dot, so ab.c.lock yields ab.c.
				int pos = fileName.lastIndexOf(".");
				String streamdocsId = fileName.substring(0, pos);
				
				pkiPDFLockingMap.put(streamdocsId, newData);
			} catch (Exception e) {
				return null;
			}
		}
		
		return pkiPDFLockingMap.isEmpty() ? null : pkiPDFLockingMap;
	}
	
	private PKIPDFLockData findData(String streamdocsId) {
		String lockingDir = StreamdocsUtils.pkiLockingDirPath();
		File file = new File(lockingDir, String.format(LOCKINGFILEFORMAT, streamdocsId));
		if(!file.isFile())
			return null;
		
		try {
			String line = FileUtils.readFileToString(file);
			return new PKIPDFLockData(line);
		} catch (Exception e) {
			return null;
		}
	}
	
	public boolean deleteLock(String streamdocsId) {
		String lockingDir = StreamdocsUtils.pkiLockingDirPath();
		File file = new File(lockingDir, String.format(LOCKINGFILEFORMAT, streamdocsId));
		if(!file.isFile())
			return false;
		
		if(file.delete()) {
			logger.debug("Deleted the PKIPDF Lock - streamdocsId=" + streamdocsId);
			return true;
		}
		return false;
	}
	
	/**
	 * Refuses when a lock already exists; otherwise writes count 1 with the current time.
	 */
	private boolean addLock(String streamdocsId) {
		PKIPDFLockData data = findData(streamdocsId);
				
		if(data != null) {
			logger.debug("AddLock failed. PKIPDF is already in progress(PKI_LOCKING_PDF) - streamdocsId=" + streamdocsId);
			return false;
		}
		
		PKIPDFLockData newData = new PKIPDFLockData();
		newData.setDt(DateUtils.now());
		newData.setCount(1);
		if(!writeLockFile(streamdocsId, newData))
			return false;
		
		logger.debug("Added the PKIPDF Lock - streamdocsId=" + streamdocsId);
		return true;
	}

	/**
	 * Creates the directory and file when missing; any exception becomes false rather than being
	 * thrown.
	 */
	private boolean writeLockFile(String streamdocsId, PKIPDFLockData data) {
		String lockingDir = StreamdocsUtils.pkiLockingDirPath();

		File dir = new File(lockingDir);
		if(!dir.isDirectory())
			dir.mkdirs();
		
		try {
			File file = new File(lockingDir, String.format(LOCKINGFILEFORMAT, streamdocsId));
			if(!FileUtils.existsFile(file))
				file.createNewFile();
			
			FileUtils.saveAs(file, data.get(), true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Only an existing lock is updated, e.g. count 2 becomes 3 with a fresh time; with no lock
	 * nothing is written and false is returned.
	 */
	public boolean healthCheck(String streamdocsId) {
		
		PKIPDFLockData data = findData(streamdocsId);
		if(data != null) {
			data.addCount();
			data.setDt(DateUtils.now());
			
			return writeLockFile(streamdocsId, data);
		}
		
		return false;
	}
	private void sleep() {
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	public synchronized PKIPDFSTATE getPkiPdfState(String streamdocsId) {
		int retryCnt = LOCKINGRETRYCNT;
		
		PKIPDFLockData data = findData(streamdocsId);
		if(data == null) {
			// retryCnt runs 3, 2, 1, 0, so there are four addLock attempts, each failure followed
			// by a one-second sleep; four failures leave it at -1, which selects
			// PKI_LOCKPROCESS_FAIL.
			for (; retryCnt >= 0; retryCnt--) {
				if (addLock(streamdocsId))
					break;
				
				sleep();
			}
			
			return retryCnt < 0 ? PKIPDFSTATE.PKI_LOCKPROCESS_FAIL : PKIPDFSTATE.PKI_PASS_NEW_PDF;
		}
		
		logger.debug("PKIPDF is already in progress(PKI_LOCKING_PDF) - streamdocsId=" + streamdocsId);
		return PKIPDFSTATE.PKI_LOCKING_PDF;
	}
	
	/**
	 * The no-argument constructor leaves count and dt null, so both need setting before get or
	 * addCount is called.
	 */
	public static class PKIPDFLockData {

		private Integer count;
		private Date dt;
		
		public PKIPDFLockData() {
		}
		
		public PKIPDFLockData(String line) {
			set(line);
		}
		
		public Integer getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public void addCount() {
			count++;
		}
		public Date getDt() {
			return dt;
		}
		public void setDt(Date dt) {
			this.dt = dt;
		}

		/**
		 * Splits on a literal pipe, escaped since split takes a regex: 3|1000 gives count 3 and a
		 * Date 1000 ms after the epoch; a missing part or a non-number throws, which callers treat
		 * as an unreadable lock.
		 */
		public void set(String data) {
			String[] array = data.split("\\|");
			count = Integer.parseInt(array[0]);
			dt = new Date(Long.parseLong(array[1]));
		}
		
		public String get() {
			return count.toString() + "|" + dt.getTime();
		}
	}
}
