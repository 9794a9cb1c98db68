/*
 * Answers address lookups by handing the parameters straight to a KoreanOfficialAddressFinder and
 * returning its result. Any AddressException passes through unchanged.
 */
package com.seldavex.pdf.sd.address;

import com.seldavex.common.util.address.KoreanOfficialAddressFinder;
import com.seldavex.common.util.address.common.AddressException;
import com.seldavex.common.util.address.common.AddressFindingService;
import com.seldavex.common.util.address.common.Addresses;
import com.seldavex.common.util.address.common.DefaultAddressParam;

class KoreanOfficialAddressFindingService implements AddressFindingService<DefaultAddressParam> {
	/**
	 * One finder is created per service instance, when the instance is constructed, and reused for
	 * every lookup.
	 */
	private final KoreanOfficialAddressFinder addressFinder = KoreanOfficialAddressFinder.create();

	public KoreanOfficialAddressFindingService() {}
	
	@Override
	public Addresses find(DefaultAddressParam param) throws AddressException {
		return addressFinder.find(param);
	}
}
