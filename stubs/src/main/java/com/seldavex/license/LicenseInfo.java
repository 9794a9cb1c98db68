// Stand-in for the maker's licence service: what a licence grants. The service never yields one.
package com.seldavex.license;

public interface LicenseInfo {

	/** The node key (MAC address or subkey) the licence is bound to. */
	String key();

	LicensableProduct product();

	LicenseTier tier();
}
