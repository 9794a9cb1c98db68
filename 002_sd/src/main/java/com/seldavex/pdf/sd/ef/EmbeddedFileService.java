/*
 * Spring service that runs embedded-file operations on a PdfResource through SdPdfioCls. Each
 * method gets a fresh context from cls.embeddedFile(pdf), sets its range, object id, task or
 * operation, then executes it. As the resource-event listener for the EMBEDDED_FILE target, it
 * rebuilds the embedded-file list asynchronously on every event, deleting any cached list first.
 */
package com.seldavex.pdf.sd.ef;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.lang.SdResourceEventListener;
import com.seldavex.pdf.sd.core.lang.SdResourceEventTarget;
import com.seldavex.pdf.sd.core.module.SdPdfioClContext;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.process.module.PdfioOperation;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SdResourceEventTarget(PdfioTarget.EMBEDDED_FILE)
public class EmbeddedFileService implements SdResourceEventListener {
	@Autowired
	private SdPdfioCls cls;

	@Override
	public void listen(SdResourceEvent event, PdfioRange cachingRange) {
		// The caching range is not used: every event forces a recache and runs asynchronously.
		extractEmbeddedFileList(event.getSource(), true, true);
	}

	public File findEmbeddedFileList(PdfResource pdf) throws IOException {
		// Passes recache false, so an existing list file at the output location is not deleted
		// before execution.
		return extractEmbeddedFileList(pdf, false);
	}

	public File extractEmbeddedFileList(PdfResource pdf, boolean recache) throws IOException {
		return extractEmbeddedFileList(pdf, recache, false);
	}

	public File extractEmbeddedFileList(PdfResource pdf, boolean recache, boolean async) {
		SdPdfioClContext context = cls.embeddedFile(pdf);
		// recache drops the cached list, so it is made again
		if (recache) {
			// The cached output file is deleted before execute, so execute makes the list again.
			context.outputLocation().delete();
		}
		return context
				.execute(async)
				.outputLocation();
	}

	/**
	 * The page index narrows the range and the embed id selects the object; the id is also passed
	 * as suffix, and no extension is set.
	 */
	public File extractEmbeddedFile(PdfResource pdf, String pageIndex, String embedId) {
		return cls.embeddedFile(pdf)
				.setRange(pageIndex)
				.setOid(embedId)
				.setExtension(null)
				.suffix(embedId)
				.execute();
	}

	public void appendEmbeddedFile(PdfResource pdf, List<File> embeddedFile, List<String> creationDate) {
		// The two lists are parallel: creationDate.get(i) goes with embeddedFile.get(i), so
		// creationDate needs at least as many entries, or get throws IndexOutOfBoundsException.
		// Each file runs its own APPLY/APPEND execution.
		for (int i = 0; i < embeddedFile.size(); i++) {
			cls.embeddedFile(pdf)
			.setTask(PdfioTask.APPLY)
			.setInputResource(embeddedFile.get(i))
			.setOperation(PdfioOperation.APPEND)
			.option("creationDate", creationDate.get(i))
			.execute();
		}
	}

	public void removeEmbeddedFile(PdfResource pdf, String embedId) throws IOException {
		// A null page index is passed to setRange for the page-less form.
		removeEmbeddedFile(pdf, null, embedId);
	}

	public void removeEmbeddedFile(PdfResource pdf, String pageIndex, String embedId) {
		cls.embeddedFile(pdf)
				.setRange(pageIndex)
				.setTask(PdfioTask.APPLY)
				.setOperation(PdfioOperation.DELETE)
				.setOid(embedId)
				.execute();
	}
}
