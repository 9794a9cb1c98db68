// Stand-in for the PDF engine maker's process library: a failed outside program.
package com.seldavex.process.core;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;

/**
 * A failed outside program (code "process failed") with its exit code: the program's exit code, 124 on
 * timeout, -1 when it could not be run or waited for.
 */
public class ProcessException extends SeldavexException {

	private static final long serialVersionUID = 1L;

	private final int exitCode;

	/** Keeps the exit code of a ProcessException cause, else -1. */
	public ProcessException(Throwable cause) {
		this(cause instanceof ProcessException ? ((ProcessException) cause).exitCode : -1, null, cause);
	}

	public ProcessException(int exitCode, String message, Throwable cause) {
		super(SeldavexProducts.COMMON, 300002, cause);
		this.exitCode = exitCode;
		if (null != message) {
			message(message);
		}
	}

	public int getExitCode() {
		return exitCode;
	}
}
