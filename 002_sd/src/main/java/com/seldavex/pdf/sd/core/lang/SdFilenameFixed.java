/*
 * Marks a type that supplies a fixed file name of its own.
 */
package com.seldavex.pdf.sd.core.lang;

public interface SdFilenameFixed {
	String getFixedFilename();
  }
