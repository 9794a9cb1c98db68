/*
 * Creates a CpuUsage reader for callers that need the CPU load.
 */
package com.seldavex.pdf.sd.core.management;

public interface CpuUsageFactory {

	CpuUsage create();
}
