/*
 * Converts a file into a PDF at a given destination and names the file extensions it accepts.
 */
package com.seldavex.pdf.sd.core;

import java.io.File;
import java.util.Set;

public interface PdfConvertable
{
	void convert(File sourceFile, File destinationFile);
	Set<String> supports();
}
