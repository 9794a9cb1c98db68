// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * What a command line does with its target. toString() is the value of --task: the name in lower case.
 */
public enum PdfioTask {
	EXTRACT, APPLY, TRANSFORM, MERGE, VALIDATION, CONVERT, GENERATE;

	private final String value = name().toLowerCase();

	public boolean matches(String task) {
		return value.equalsIgnoreCase(task);
	}

	@Override
	public String toString() {
		return value;
	}
}
