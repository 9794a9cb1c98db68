/*
 * Pairs an output location with a task wrapped as a Runnable.
 */
package com.seldavex.pdf.sd.core.lang;

import java.io.File;

public interface SdFileContext {
	File outputLocation();
	Runnable toRunnable();
}
