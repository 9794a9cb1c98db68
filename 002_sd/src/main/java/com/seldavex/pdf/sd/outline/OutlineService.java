/*
 * Produces the outline file of a PDF through the injected SdPdfioCls. Resource events for the
 * OUTLINE target start extraction asynchronously and discard the result, while findOutlines runs
 * it synchronously for a caller.
 */
package com.seldavex.pdf.sd.outline;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.lang.SdResourceEventListener;
import com.seldavex.pdf.sd.core.lang.SdResourceEventTarget;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SdResourceEventTarget(PdfioTarget.OUTLINE)
public class OutlineService implements SdResourceEventListener {
	
	@Autowired
	private SdPdfioCls cls;

	@Override
	public void listen(SdResourceEvent event, PdfioRange cachingRange) {
		extractOutlines(event.getSource(), true);
	}

	public File findOutlines(PdfResource pdf) throws IOException {
		return extractOutlines(pdf, false);
	}
	
	/**
	 * The async flag decides only whether execute blocks; both paths ask the same output location.
	 */
	private File extractOutlines(PdfResource pdf, boolean async) {
		return cls.outline(pdf).execute(async).outputLocation();
	}
}
