// Stand-in for the PDF engine maker's process library.
package com.seldavex.process.module;

/**
 * How an apply/transform task changes the document. toString() is the value of --operation: the name in
 * lower case.
 */
public enum PdfioOperation {
	REPLACE, DYNAMIC, FLATTEN, APPEND, DELETE, PREOCCUPY, INJECT;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
