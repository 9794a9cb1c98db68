// Stand-in for the maker's TSA signing module: the result of verifying one PDF.
package com.seldavex.security.tsa;

public class TsaValidation {

	private final TsaResult validity;
	/** The time of the stamp for S, otherwise why it failed. */
	private final String text;

	public TsaValidation(TsaResult validity, String text) {
		this.validity = validity;
		this.text = text;
	}

	public TsaResult getValidity() {
		return validity;
	}

	public String getText() {
		return text;
	}
}
