/*
 * Answers DOCUMENT resource events by running the document command again asynchronously, and
 * offers a synchronous extract that returns the document's output location.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.lang.SdResourceEventListener;
import com.seldavex.pdf.sd.core.lang.SdResourceEventTarget;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SdResourceEventTarget(PdfioTarget.DOCUMENT)
public class SdPdfioDocument implements SdResourceEventListener {
	@Autowired
	private SdPdfioCls cls;

	public File executeExtract(PdfResource pdf) {
		return execute(pdf, false, false);
	}

	public File execute(PdfResource pdf, boolean recache, boolean async) {
		// Builds a new document context on each call, runs it with the given async flag and
		// returns its output location.
		return cls.document(pdf).execute(async).outputLocation();
	}

	public void listen(SdResourceEvent event, PdfioRange cachingRange) {
		// 문서 캐싱을 다시 한다.
		execute(event.getSource(), true, true);
	}
}
