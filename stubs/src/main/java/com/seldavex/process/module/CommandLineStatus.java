// Stand-in for the PDF engine maker's process library: the outcome of one run.
package com.seldavex.process.module;

/**
 * The outcome of one run of a command line: the exit code (status above 127 read as status - 256, 124 on
 * timeout, -1 if the program could not be run), which attempt it was, how long it took, and the error that
 * stopped it from running, if any.
 */
public class CommandLineStatus {

	private final int exitCode;

	private final int attempt;

	private final long elapsedMillis;

	private final Throwable error;

	public CommandLineStatus(int exitCode, int attempt, long elapsedMillis, Throwable error) {
		this.exitCode = exitCode;
		this.attempt = attempt;
		this.elapsedMillis = elapsedMillis;
		this.error = error;
	}

	public int getExitCode() {
		return exitCode;
	}

	public boolean isSuccess() {
		return 0 == exitCode && null == error;
	}

	public Throwable getError() {
		return error;
	}

	@Override
	public String toString() {
		return "exit[" + exitCode + "] attempt[" + attempt + "] elapsed[" + elapsedMillis + "ms]"
				+ (null == error ? "" : " error[" + error + "]");
	}
}
