/*
 * Contract turning an identifier into a PdfResource, optionally tolerating errors, with extra ids
 * passed along.
 */
package com.seldavex.pdf.sd.core.repo;

import com.seldavex.pdf.sd.PdfResource;

import java.io.IOException;

public interface PdfResourceFetchable {

    PdfResource fetch(String identifier, boolean ignoreErrorResource, Long... ids) throws IOException;
}
