/*
 * Reports CPU, memory and disk figures for the host. CPU usage is delegated to the injected
 * CpuUsage, while memory and core counts come from the JVM operating-system bean. Disk figures
 * describe the file system holding storagePath, which defaults to the working directory.
 */
package com.seldavex.pdf.sd.core.management.support;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.management.CpuUsage;
import com.seldavex.pdf.sd.core.management.SystemCapacity;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;

public class DefaultSystemCapacity implements SystemCapacity {

	private final CpuUsage cpuUsage;

	private com.sun.management.OperatingSystemMXBean osBean;

	private File storagePath = new File(".");

	public DefaultSystemCapacity(CpuUsage cpuUsage) {
		this.cpuUsage = cpuUsage;
		osBean = com.sun.management.OperatingSystemMXBean.class.cast(ManagementFactory.getOperatingSystemMXBean());
	}

	public DefaultSystemCapacity setStoragePath(File storagePath) {
		// Rejects null, missing or unreadable paths; returns this so calls can be chained.
		if (null == storagePath || !storagePath.exists() || !storagePath.canRead())
			throw new StreamDocsException(SdErrors.SYSTEM_STARTUP).message("Unaccessable storage path - " + storagePath);
		this.storagePath = storagePath;
		return this;
	}

	@Override
	public double cpuUsage() {
		return cpuUsage.usage();
	}

	@Override
	public int cpuCores() {
		return osBean.getAvailableProcessors();
	}

	@Override
	public double ramUsage() {
		// Example: 4 GiB free of 16 GiB gives 1 - 0.25 = 0.75; the division runs in float
		// precision.
		return 1 - ((osBean.getFreePhysicalMemorySize() * 1.0f) / osBean.getTotalPhysicalMemorySize());
	}

	@Override
	public long ramTotal() {
		return osBean.getTotalPhysicalMemorySize();
	}

	@Override
	public double storageUsage() {
		// Used fraction of the partition; for example, 20 GB free of 100 GB gives 0.8.
		return 1 - (storagePath.getFreeSpace() * 1.0f) / storageTotal();
	}

	@Override
	public long storageUsed() {
		return storageTotal() - storagePath.getFreeSpace();
	}

	@Override
	public long storageTotal() {
		return storagePath.getTotalSpace();
	}
}
