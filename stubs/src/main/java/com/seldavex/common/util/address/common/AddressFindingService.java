// Stand-in for the maker's common library: searches addresses by keyword.
package com.seldavex.common.util.address.common;

/**
 * Finds addresses matching the search parameters P.
 */
public interface AddressFindingService<P> {

	Addresses find(P param) throws AddressException;
}
