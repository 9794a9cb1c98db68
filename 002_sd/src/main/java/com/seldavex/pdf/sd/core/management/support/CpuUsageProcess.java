/*
 * Measures CPU usage by running an external command on each usage() call and turning its text
 * output into a fraction through a Parser. fork() starts the process with stderr merged into
 * stdout, reads the whole output, waits for the exit and returns the text only on exit code 0. Any
 * failure yields null, which usage() maps to -1. The default parser reads the output as a
 * percentage.
 */
package com.seldavex.pdf.sd.core.management.support;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.management.CpuUsage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CpuUsageProcess implements CpuUsage {

	protected final Logger log = LoggerFactory.getLogger(CpuUsage.class);

	private ProcessBuilder builder;

	private Parser parser;

	private final transient String commandLine;

	/**
	 * Uses the percent parser, so the command must print just a number such as 37.5.
	 */
	CpuUsageProcess(List<String> commands) {
		this(DOUBLE_PERCENT_PARSER, commands);
	}

	CpuUsageProcess(Parser parser, List<String> commands) {
		// An empty command list would leave ProcessBuilder nothing to start.
		if (null == parser || null == commands || 0 == commands.size())
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("null arguments");
		this.parser = parser;
		this.builder = new ProcessBuilder(commands).redirectErrorStream(true);
		// Rendered once, as the list's text form, for log lines and toString().
		this.commandLine = builder.command().toString();
	}

	@Override
	public double usage() {
		final String output = fork();
		return null == output ? -1 : parser.parse(output);
	}

	private String fork() {
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			log.warn("Failed to fork process - {}", commandLine, e);
			return null;
		}

		final StringBuilder stringBuilder = new StringBuilder();
		final InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
		try {
			int c;
			while (-1 != (c = inputStreamReader.read()))
				stringBuilder.append((char) c);
		} catch (IOException e) {
			log.warn("Failed to read result - {} ", commandLine, e);
			// The reader's finally block closes the input stream; the other two streams are closed
			// here before the process is destroyed.
			closeQuietly(process.getOutputStream(), process.getErrorStream());
			process.destroy();
			return null;
		} finally {
			closeQuietly(inputStreamReader);
		}

		int exitValue = -1;
		try {
			if (0 != (exitValue = process.waitFor())) {
				log.warn("Abnormal exit[{}] - {}", exitValue, commandLine);
				return null;
			}
			// The string is built before the finally block clears the builder, so clearing the
			// builder does not affect the returned value.
			return stringBuilder.toString();
		} catch (InterruptedException e) {
			log.debug("Failed to wait", e);
			// Restores the interrupt flag so callers still see the interruption; the method then
			// returns null.
			Thread.currentThread().interrupt();
		} finally {
			stringBuilder.setLength(0);
			closeQuietly(process.getInputStream(), process.getOutputStream(), process.getErrorStream());

			process.destroy();
		}
		return null;
	}

	protected void closeQuietly(Closeable... closers) {
		for (Closeable p : closers)
			if (null != p)
				try {
					p.close();
				} catch (IOException e) {
					if (log.isDebugEnabled())
						log.warn("Failed to close[{}]", p, e);
				}
	}

	interface Parser {
		double parse(String value);
	}

	static final Parser DOUBLE_PERCENT_PARSER = new Parser() {
		protected final Logger log = LoggerFactory.getLogger(CpuUsage.class);

		@Override
		public double parse(String value) {
			try {
				// Example: output "37.5\n" trims to 37.5 and gives 0.375; non-numeric text gives
				// -1.
				return null == value ? -1 : Double.parseDouble(value.trim()) / 100;
			} catch (NumberFormatException e) {
				log.warn("Failed to parse result - {}", e.toString(), log.isDebugEnabled() ? e : null);
			}
			return -1;
		}
	};

	@Override
	public String toString() {
		return super.toString() + commandLine;
	}
}
