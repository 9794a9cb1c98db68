/*
 * Creates a new VuJob for one source and destination pair.
 */
package com.seldavex.pdf.sd.conversion;

import java.io.File;

public interface VuJobSupplier {
  VuJob get(File source, File destination);
}
