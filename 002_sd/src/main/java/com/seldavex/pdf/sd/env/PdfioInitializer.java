/*
 * At startup, builds the available font list through FontService, but only when the configured PDF
 * library is executable. Otherwise it logs the library path as a warning and does nothing.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.lang.Initializable;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.font.FontService;

import org.slf4j.LoggerFactory;

/**
 * Generates the available font list when the pdf library is executable.
 *
 */
public class PdfioInitializer implements Initializable {

    @Override
    public void init() {
        if (!StreamdocsSettings.pdfLibExecutable()) {
            LoggerFactory.getLogger(StreamDocsCore.class).warn("Skipped. Not exeutable pdflib[{}]", StreamdocsSettings.pdfLibPath());
            return;
        }
        font();
    }

    private void font() {
        Beans.bean(FontService.class).generateAvailableFontList();
    }
}
