/*
 * Package-private single-method contract taking a URL string and returning a string.
 */
package com.seldavex.pdf.sd.core.repo;

interface HttpResourceFilenameParser {

    String get(String url);
}
