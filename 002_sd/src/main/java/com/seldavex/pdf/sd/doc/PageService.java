/*
 * Reads page data from the JSON document file that SdPdfioDocument.execute produces for a PDF,
 * passing recache and async through to it. pageLayout takes the layout array and extractPageCount
 * takes info.PageCount.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.module.SdPdfioDocument;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PageService {

    @Autowired
    private SdPdfioDocument pdfioDocument;

    private File document(PdfResource resource, boolean recache, boolean async) {
        return pdfioDocument.execute(resource, recache, async);
    }

    public File extractPageLayout(PdfResource pdf, boolean recache, boolean async) {
        return document(pdf, recache, async);
    }

    public JsonArray pageLayout(PdfResource pdf) {
        // Recache and async are fixed to false here, unlike the other two methods.
        return SdJsons.fromJson(document(pdf, false, false), JsonObject.class)
                .getAsJsonArray("layout");
    }

    public Integer extractPageCount(PdfResource pdf, boolean recache, boolean async) {
        // Expects an info object holding PageCount; a missing key fails with NullPointerException.
        return SdJsons.fromJson(document(pdf, recache, async), JsonObject.class)
                .get("info")
                .getAsJsonObject()
                .get("PageCount")
                .getAsInt();
    }
}
