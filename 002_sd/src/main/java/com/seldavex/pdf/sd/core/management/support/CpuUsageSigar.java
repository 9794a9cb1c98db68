/*
 * Reads combined CPU usage through the Sigar native binding and reports -1 when the binding could
 * not be set up or a read fails.
 */
package com.seldavex.pdf.sd.core.management.support;

import com.seldavex.pdf.sd.core.management.CpuUsage;

import java.io.Closeable;
import java.io.IOException;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
class CpuUsageSigar implements CpuUsage, Closeable {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private Sigar sigar;

	CpuUsageSigar() {
		// Catches Throwable, so errors during native setup leave sigar null instead of failing
		// construction.
		try {
			sigar = new Sigar();
			if (log.isDebugEnabled())
				sigar.enableLogging(true);
		} catch (Throwable e) {
			log.warn("Failed to init sigar - {}", e.toString(), log.isDebugEnabled() ? e : null);
			sigar = null;
		}
	}

	@Override
	public double usage() {
		try {
			return null == sigar ? DefaultCpuUsageFactory.UNSUPPORTED : sigar.getCpuPerc().getCombined();
		} catch (SigarException e) {
			log.warn("Failed to get cpu-usage. - {}", e.toString(), log.isDebugEnabled() ? e : null);
		}
		return DefaultCpuUsageFactory.UNSUPPORTED;
	}

	/**
	 * Releases the native handle; does nothing when setup failed.
	 */
	@Override
	public void close() throws IOException {
		if (null != sigar)
			sigar.close();
	}
}
