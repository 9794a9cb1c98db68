// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

import java.io.File;

/**
 * Supplies a folder, e.g. where failed command lines are backed up.
 */
public interface LocationProvideable extends ProcessModuleProvideable<File> {
}
