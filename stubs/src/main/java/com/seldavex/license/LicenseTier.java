// Stand-in for the maker's licence service: licence tiers. Without a valid licence the tier is DEMO.
package com.seldavex.license;

public enum LicenseTier {
	DEMO
}
