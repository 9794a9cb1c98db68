// Stand-in for the PDF engine maker's process library: runs outside programs.
package com.seldavex.process.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs outside programs with their output (stdout and stderr merged) written line by line to a logger.
 */
public final class Processes {

	/** The exit status returned when a run is killed for taking too long. */
	public static final int TIMEOUT = 124;

	private Processes() {
	}

	/** Starts the program, logs its output, waits for it and returns its exit status. */
	public static int execute(ProcessBuilder builder, Logger logger) throws IOException, InterruptedException {
		return execute(builder, logger, 0);
	}

	/**
	 * As {@link #execute(ProcessBuilder, Logger)}; if timeoutSeconds is above 0 and the program runs longer,
	 * it and its child processes are killed and {@link #TIMEOUT} is returned. An interrupt kills it too.
	 */
	public static int execute(ProcessBuilder builder, final Logger logger, long timeoutSeconds)
			throws IOException, InterruptedException {
		final Process process = builder.redirectErrorStream(true).start();
		process.getOutputStream().close();
		Thread drain = new Thread(new Runnable() {
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; null != (line = r.readLine());) {
						logger.info("{}", line);
					}
				} catch (IOException e) {
					// the stream closes when the process is killed
				}
			}
		}, "process-output-" + process.pid());
		drain.setDaemon(true);
		drain.start();
		try {
			if (timeoutSeconds <= 0) {
				process.waitFor();
			} else if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				kill(process);
				logger.warn("Killed after {}s", timeoutSeconds);
				return TIMEOUT;
			}
		} catch (InterruptedException e) {
			kill(process);
			throw e;
		}
		// Children that outlive the program may hold the output open: do not wait for them.
		drain.join(1000);
		return process.exitValue();
	}

	private static void kill(Process process) {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}
}
