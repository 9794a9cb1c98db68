package com.seldavex.pdf.sd.core.management;

/**
 * A negative usage() result means no reading; the default factory skips such providers.
 */
public interface CpuUsage {

	/**
	 * Get cpu usage in range of [0, 1].<br>
	 * Return {@code -1} if no impl.
	 */
	double usage();
}
