/*
 * Stores and looks up per-user JSON action logs for a PDF. Each log's file location comes from the
 * file repository, built from the PDF, the ACTION_LOG target and a user suffix, which is
 * "anonymous" when the user is null or empty. Saving runs an ActionLogJob directly. Lookup passes
 * a job without content to the repository and falls back to an empty-log file written at startup.
 */
package com.seldavex.pdf.sd.al;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.NonPdfTargets;
import com.seldavex.pdf.sd.core.lang.SdFileContext;
import com.seldavex.pdf.sd.core.repo.SdFileRepository;
import com.seldavex.pdf.sd.doc.PdfResourceManager;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionLogService {
	
	/**
	 * This content is 25 ASCII characters, so its char length equals the file's byte length, which
	 * the deploy check below relies on.
	 */
	private static final String EMPTY_ACTION_LOG = "{\"annots\":[],\"fields\":[]}";

	/**
	 *  Logger.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private PdfResourceManager pdfResourceManager;

	@Autowired
	private SdFileRepository fileRepository;
	
	File emptyActionLogFile;
	
	/**
	 * Runs once after injection. A regular file of the expected size is left as is. Otherwise the
	 * file is written, overwriting what is there.
	 */
	@PostConstruct
	void deployEmptyActionLog() throws IOException {
		emptyActionLogFile = new File(Config.getProperty("com.seldavex.pdf.resource.root.dir"), "empty-action-log.json");
		
		if (emptyActionLogFile.isFile() && emptyActionLogFile.length() == EMPTY_ACTION_LOG.length()) {
			return;
		}
		
		log.info(MarkerFactory.getMarker("ENVIRONMENT"), "Deploying empty-action-log to [{}]", emptyActionLogFile);
		FileUtils.saveAs(emptyActionLogFile, EMPTY_ACTION_LOG, true);
	}

	/**
	 * The job runs here, not through the repository, which would hand back a log saved before
	 * without writing this one. Any failure is logged and swallowed, so callers never see it. A
	 * null userId is stored as "anonymous".
	 */
	public void saveActionLogsAsJson(String streamdocsId, String actionLog, String userId) throws IOException {
		try {
			// Null becomes "anonymous" here, and the job constructor also maps an empty id to
			// "anonymous". Both therefore share one file.
			new ActionLogJob(pdfResourceManager.fetchWithStreamdocsId(streamdocsId), null == userId ? "anonymous" : userId, actionLog).run();
		} catch (Exception e) {
			log.warn("Failed to saveActionLogsAsJson. streamdocsId[{}] user[{}].", streamdocsId, userId, e);
		}
	}

	/**
	 * The job carries no log text, so it only supplies the location for the repository to resolve.
	 */
	private File process(PdfResource pdf, String userId) {
		return fileRepository.find(new ActionLogJob(pdf, userId));
	}
	
	/**
	 * When the repository gives null or a missing file, every caller receives the same shared
	 * empty-log file.
	 */
	public File find(PdfResource pdf, String userId) throws IOException {
		File result = process(pdf, userId);
		
		return null != result && result.exists() ? result : emptyActionLogFile;
	}
	
	private class ActionLogJob implements SdFileContext, Runnable {
		String actionLog;
		File jsonFile;
		
		public ActionLogJob(PdfResource pdf, String userId) {
			this(pdf, userId, null);
		}

		public ActionLogJob(PdfResource pdf, String userId, String actionLog) {
			// The file is keyed by PDF and user. For example, user "u1" gives suffix "u1" with
			// extension json, while null or "" gives suffix "anonymous".
			jsonFile = fileRepository.locationBuilder(pdf, NonPdfTargets.ACTION_LOG.toString()).setSuffix(userId != null && !userId.isEmpty() ? userId : "anonymous").setExtension("json").build();
			this.actionLog = actionLog;
		}
		
		@Override
		public File outputLocation() {
			return jsonFile;
		}

		@Override
		public Runnable toRunnable() {
			return this;
		}

		/**
		 * Writes only when actionLog was given. Jobs built for lookup leave the file alone. The
		 * parent directory is created first. Exceptions other than SeldavexException are wrapped
		 * in StreamDocsException.
		 */
		@Override
		public void run() {
			try {
				if (actionLog != null) {
					if (FileUtils.notExistsDir(jsonFile.getParent())) {
						FileUtils.createDir(jsonFile.getParent());
					}
					FileUtils.saveAs(jsonFile, actionLog, true);
				}
			} catch (Exception e) {
				throw e instanceof SeldavexException ? (SeldavexException) e : new StreamDocsException(e);
			} 
		}
	}
}
