/*
 * Read-only description of a file's root, sub path, naming parts and temporary flag.
 */
package com.seldavex.pdf.sd.core.lang;

import java.io.File;

public interface SdFileLocation {
	File getRoot();
	String getSubPath();
	boolean isTemporary();
	String getTarget();
	Object getRange();
	String[] getSuffix();
	String getExtension();
}
