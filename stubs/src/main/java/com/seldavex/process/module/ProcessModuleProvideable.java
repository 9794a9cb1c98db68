// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * Supplies a value to the process module on demand, e.g. the exit codes that are worth a retry.
 */
public interface ProcessModuleProvideable<T> {

	T provide();
}
