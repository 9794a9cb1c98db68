// Stand-in for the PDF engine maker's process library: one run of a command line.
package com.seldavex.process.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One run of a command line: the line, listeners told on success, and how often a failed run is retried
 * (maxRetry N = up to N+1 runs).
 */
public class PdfioClContext {

	private final PdfioCl pdfioCl;

	private final List<PdfioClExecutorListenable> successListeners = new ArrayList<PdfioClExecutorListenable>();

	private int maxRetry;

	public PdfioClContext(PdfioCl pdfioCl) {
		this.pdfioCl = pdfioCl;
	}

	public PdfioClContext success(PdfioClExecutorListenable... listeners) {
		successListeners.addAll(Arrays.asList(listeners));
		return this;
	}

	public PdfioClContext setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
		return this;
	}

	public int getMaxRetry() {
		return maxRetry;
	}

	public PdfioCl getPdfioCl() {
		return pdfioCl;
	}

	List<PdfioClExecutorListenable> getSuccessListeners() {
		return successListeners;
	}
}
