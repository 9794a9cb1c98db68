/*
 * Applies change JSON to a document only while holding an SdFileLock on its file, and reports
 * whether the lock was obtained.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.repo.SdFileLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PreemptionPdfService {
	private final PdfService pdfService;
	
	@Autowired
	public PreemptionPdfService(PdfService pdfService) {
		this.pdfService = pdfService;
	}

	public boolean applyChanges(final PdfResource pdf, final String body) {
		return runWithLock(pdf, new Runnable() {
			@Override
			public void run() {
				pdfService.applyChanges(pdf, body);
			}
		});
	}

	/**
	 * Returns false without running the job when lock() fails. Unlock runs only when the lock was
	 * taken, including when the job throws, and that exception still propagates.
	 */
	private boolean runWithLock(PdfResource pdfResource, Runnable job) {
		SdFileLock sdFileLock = new SdFileLock(pdfResource.resource());
		boolean locked = false;
		try {
			locked = sdFileLock.lock();
			if (locked) {
				job.run();
				return true;
			} else {
				return false;
			}
		} finally {
			if (locked) {
				sdFileLock.unlock();
			}
		}
	}
}
