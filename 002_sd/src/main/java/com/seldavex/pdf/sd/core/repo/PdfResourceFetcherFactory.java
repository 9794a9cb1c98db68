/*
 * Chooses a PdfResourceFetchable for a given resource identifier string.
 */
package com.seldavex.pdf.sd.core.repo;

public interface PdfResourceFetcherFactory {
    PdfResourceFetchable create(String identifier);
}
