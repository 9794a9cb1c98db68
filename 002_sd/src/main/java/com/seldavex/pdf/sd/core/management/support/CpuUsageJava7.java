package com.seldavex.pdf.sd.core.management.support;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.management.CpuUsage;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the JVM's system-wide CPU load through the com.sun management bean.
 */
class CpuUsageJava7 implements CpuUsage {

	private Method method;

	private OperatingSystemMXBean bean;

	CpuUsageJava7() {
		try {
			// The cast fails on JVMs without the com.sun interface, and the constructor then
			// throws FEATURE_UNSUPPORTED.
			bean = OperatingSystemMXBean.class.cast(ManagementFactory.getOperatingSystemMXBean());
			// Taken from the public interface: the runtime bean class may sit in a package that a
			// modular JDK does not open, where enabling access on its own method fails.
			method = OperatingSystemMXBean.class.getMethod("getSystemCpuLoad");
			method.setAccessible(true);
		} catch (Exception e) {
			throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED, e);
		}
	}

	@Override
	public double usage() {
		try {
			// getSystemCpuLoad returns a negative value while no reading is available; that is
			// passed through.
			return Double.class.cast(method.invoke(bean));
		} catch (Exception e) {
			final Logger l = LoggerFactory.getLogger(getClass());

			l.warn("Unsupported. - {} ", e.toString(), l.isDebugEnabled() ? e : null);
		}
		return DefaultCpuUsageFactory.UNSUPPORTED;
	}
}
