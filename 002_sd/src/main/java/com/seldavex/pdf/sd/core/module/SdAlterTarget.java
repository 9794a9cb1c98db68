/*
 * Read access to an alter target string, which SdPdfioClContext implements.
 */
package com.seldavex.pdf.sd.core.module;

public interface SdAlterTarget {

    String getAlterTarget();
}
