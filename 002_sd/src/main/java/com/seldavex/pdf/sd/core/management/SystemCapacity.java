package com.seldavex.pdf.sd.core.management;

public interface SystemCapacity {

	/**
	 * @see CpuUsage#usage()
	 */
	double cpuUsage();

	int cpuCores();

	/**
	 * @return number in range [0,1]
	 */
	double ramUsage();

	/**
	 * @return the total physical memory in bytes
	 */
	long ramTotal();

	/**
	 * Used share of storageTotal(), derived from free space, so normally within [0,1].
	 */
	double storageUsage();

	long storageUsed();

	/**
	 * @return Size in bytes
	 */
	long storageTotal();
}
