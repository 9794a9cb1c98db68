// Stand-in for the maker's common library: a failed address search.
package com.seldavex.common.util.address.common;

/**
 * An address lookup failed or its parameters were refused.
 */
public class AddressException extends Exception {

	private static final long serialVersionUID = 1L;

	public AddressException(String message) {
		super(message);
	}
}
