/*
 * Immutable pairing of a hook name with its input file.
 */
package com.seldavex.pdf.sd.core.lang;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;

public class HookEvent {
	private final String name;
	private final File input;
	public HookEvent(String name, File input) {
		// Both values are required; a null in either raises a StreamDocsException that shows both
		// values.
		if (null == name || null == input) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
			.message("null-arg. name[%s] input[%s]", name, input);
		}
		this.name = name;
		this.input = input;
	}
	public String getName() {
		return name;
	}
	public File getInput() {
		return input;
	}
}
