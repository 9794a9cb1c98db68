// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * Told about a finished run of a command line.
 */
public interface PdfioClExecutorListenable {

	void listen(PdfioCl cl, CommandLineStatus status);
}
