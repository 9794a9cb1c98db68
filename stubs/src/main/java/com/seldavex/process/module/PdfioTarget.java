// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * What a command line works on. toString() is the value of the engine's --target argument:
 * the name in lower case with '-' for '_'.
 */
public enum PdfioTarget {
	AUTHORITY, DOCUMENT, THUMBNAIL, PRELOAD_IMAGE, LAYOUT, RENDERING, TEXT, ANNOTATION, OUTLINE, EMBEDDED_FILE,
	CHANGE, PDF, ACROFORM, AVAILABLE_FONT_LIST, PAGE, PAGE_DESCRIPTION, DYNAMIC_FORM, WATERMARK, SIGN;

	private final String value = name().toLowerCase().replace('_', '-');

	public boolean matches(String target) {
		return value.equalsIgnoreCase(target);
	}

	@Override
	public String toString() {
		return value;
	}
}
