/*
 * Picks a CpuUsage implementation by trying a fixed list of providers in order: the JVM
 * operating-system bean, a shell command, the injected extra factory, then Sigar. The first
 * provider that returns a non-null reader whose first usage() reading is zero or more wins;
 * otherwise create() throws. The providers are inner classes that read the properties and
 * extraFactory fields when create() runs, so both setters must be called before it.
 */
package com.seldavex.pdf.sd.core.management.support;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.management.CpuUsage;
import com.seldavex.pdf.sd.core.management.CpuUsageFactory;
import com.seldavex.process.core.EpCommandLine;

import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCpuUsageFactory implements CpuUsageFactory {

	/**
	 * Compared with java.class.version, whose value 50 is the Java 6 class-file format.
	 */
	private final static double JAVA_6 = 50;

	/**
	 * Shared -1 sentinel; any negative reading makes doCreate skip that provider.
	 */
	public static final double UNSUPPORTED = -1;

	protected final Logger log = LoggerFactory.getLogger(StreamDocsCore.class);

	private CpuUsageFactory extraFactory;

	private Properties properties;

	public void setExtraFactory(CpuUsageFactory extraFactory) {
		this.extraFactory = extraFactory;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public CpuUsage create() {
		final CpuUsage cpuUsage = doCreate();
		log.info("CpuUsage provider - {}", cpuUsage);
		return cpuUsage;
	}

	private CpuUsage doCreate() {
		CpuUsage cpu;
		// Each candidate is probed with one usage() call, which for command providers forks a
		// process. A candidate that throws is skipped like an unsupported one.
		for (Provideable provider : providers)
			try {
				if (null != (cpu = provider.provide()) && cpu.usage() >= 0)
					return cpu;
				else
					log.trace("Unsupported - {}", provider.name());
			} catch (RuntimeException e) {
				log.trace("Unsupported - {}", provider.name(), e);
			}

		// Reached only when every provider returned null, a negative reading or threw.
		throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED).message("No provider for %s", CpuUsage.class.getName());
	}

	public static final String COM_SELDAVEX_MANAGEMENT_CPU_COMMAND = "com.seldavex.management.cpuUsage.commmand";

	private abstract static class AbsProvider implements Provideable {

		private final String name;

		AbsProvider(String name) {
			this.name = name;
		}

		@Override
		public String name() {
			return name;
		}
	}

	private class CommandProvider extends AbsProvider {

		CommandProvider() {
			super("Command depenents Os");
		}

		@Override
		public CpuUsage provide() {
			// A configured command takes precedence. With no properties or no such key, the OS
			// default command is used.
			final String command = null == properties ? null : properties.getProperty(COM_SELDAVEX_MANAGEMENT_CPU_COMMAND);
			if (null != command) {
				try {
					return new CpuUsageProcess(EpCommandLine.parseRaw(command));
				} catch (Exception e) {
					log.warn("Failed to parse command[{}] of '{}', Trying to candidated commands",
							command, COM_SELDAVEX_MANAGEMENT_CPU_COMMAND, log.isDebugEnabled() ? e : null);
				}
			}

			// Non-Windows systems run top once in batch mode, extract the idle percentage and
			// print 100 minus it, so an idle value of 92.5 yields 7.5, which is read as 0.075.
			String osName = System.getProperty("os.name");
			final boolean windows = osName.startsWith("Windows");
			if (windows) {
				// wmic prints a header line first; the value is on the second line
				CpuUsageProcess.Parser parser = new CpuUsageProcess.Parser() {
					@Override
					public double parse(String value) {
						// Example: "LoadPercentage\r\n12\r\n" splits into tokens whose second,
						// "12\r", trims to 12 and gives 0.12.
						String[] tokens = (null == value ? "" : value).split("\\n");
						return CpuUsageProcess.DOUBLE_PERCENT_PARSER.parse(tokens.length < 2 ? value : tokens[1]);
					}
				};
				return new CpuUsageProcess(parser, Arrays.asList("wmic", "cpu", "get", "loadpercentage"));
			} else
				return new CpuUsageProcess(Arrays.asList("sh", "-c",
						"top -bn1 | grep \"Cpu(s)\" | sed \"s/.*, *\\([0-9.]*\\)%* id.*/\\1/\" | awk '{print 100 - $1}'"));
		}
	}

	private Collection<Provideable> providers = Arrays.asList(
			new AbsProvider("JAVA operatingSystemMXBean cpuLoad") {
				@Override
				public CpuUsage provide() {
					// A missing property defaults to 50.0, which is not above JAVA_6, so the bean
					// provider is skipped.
					final double classVersion = Double.parseDouble(System.getProperty("java.class.version", "50.0"));
					return classVersion > JAVA_6 ? new CpuUsageJava7() : null;
				}
			}, new CommandProvider(),
			new AbsProvider("CpuUsage from extraFactory") {
				@Override
				public CpuUsage provide() {
					return null != extraFactory ? extraFactory.create() : null;
				}
			},
			new AbsProvider("JNI Sigar") {
				@Override
				public CpuUsage provide() {
					return new CpuUsageSigar();
				}
			}
	);

	private interface Provideable {
		CpuUsage provide();

		String name();
	}
}
