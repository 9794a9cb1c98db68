/*
 * Declares an empty interface with no methods or constants.
 */
package com.seldavex.pdf.sd.core;

public interface StreamDocsCore {

}
