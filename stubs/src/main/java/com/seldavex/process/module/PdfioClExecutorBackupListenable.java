// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * A listener that backs up what a run was given.
 */
public interface PdfioClExecutorBackupListenable extends PdfioClExecutorListenable {
}
