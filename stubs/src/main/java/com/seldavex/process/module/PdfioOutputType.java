// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * Output types with a name; the others ("text-meta", "tts-script", "coordinate", "xfdf", "signData",
 * "message") are passed as plain strings. toString() is the value of --output-type.
 */
public enum PdfioOutputType {
	PLAIN_TEXT("plaintext");

	private final String value;

	PdfioOutputType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
