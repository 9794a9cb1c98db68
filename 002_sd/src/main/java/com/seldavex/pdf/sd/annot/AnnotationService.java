/*
 * Runs annotation extraction jobs on a PDF through the injected SdPdfioCls builder. As an event
 * listener it processes an event's source over a caching range. As a service it extracts a page
 * range and returns the output file. Each path gets a fresh builder from cls.annotation,
 * configures it and then calls execute.
 */
package com.seldavex.pdf.sd.annot;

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
@SdResourceEventTarget(PdfioTarget.ANNOTATION)
public class AnnotationService implements SdResourceEventListener {

    @Autowired
    private SdPdfioCls cls;

    @Override
    public void listen(SdResourceEvent event, PdfioRange cachingRange) {

        // The four-argument overload shows that execute's boolean is the async flag, so
        // event-driven extraction runs asynchronously, with concatenation turned off.
        cls.annotation(event.getSource())
                .setRange(cachingRange)
                .setConcat(false)
                .execute(true);

    }

    public File findPageAnnotations(PdfResource pdf, String pageNo) throws IOException {
        return extractPageAnnotations(pdf, pageNo, false);
    }

    public File extractPageAnnotations(PdfResource pdf, String pageNo, boolean recache) throws IOException {
        return extractPageAnnotations(pdf, pageNo, recache, false);
    }

    public File extractPageAnnotations(PdfResource pdf, String pageNo, boolean recache, boolean async) throws IOException {

        // Unlike listen, no concat setting is applied here, and the range is the page number
        // string as given.
        return cls.annotation(pdf)
                .setRange(pageNo)
                .execute(async)
                .outputLocation();

    }

}
