// Stand-in for the maker's common library: a fault in the host or its settings.
package com.seldavex.common.err;

/**
 * A setting or the runtime environment is not usable.
 */
public class EnvironmentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(String message) {
		super(message);
	}
}
