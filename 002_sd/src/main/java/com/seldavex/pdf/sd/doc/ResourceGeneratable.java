/*
 * Contract for turning an input of type T into a registered PdfResource.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.pdf.sd.PdfResource;

import java.io.IOException;

public interface ResourceGeneratable<T> {
	PdfResource generateResource(final T info) throws IOException;
}
