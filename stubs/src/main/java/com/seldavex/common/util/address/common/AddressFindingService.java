package com.seldavex.common.util.address.common;

/**
 * Finds addresses matching the search parameters P.
 */
public interface AddressFindingService<P> {

	Addresses find(P param) throws AddressException;
}
