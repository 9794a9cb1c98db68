// Stand-in for the maker's common library: a request parameter that cannot be read.
package com.seldavex.common.err;

/**
 * A parameter cannot be parsed. Deliberately not a SeldavexException: callers catch the two apart.
 */
public class MalformedParameterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MalformedParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
