// Stand-in for the maker's common library: an exception that carries an error code.
package com.seldavex.common.err;

/**
 * An unchecked exception that carries an error code string.
 */
public class CodeAssignedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public CodeAssignedException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
