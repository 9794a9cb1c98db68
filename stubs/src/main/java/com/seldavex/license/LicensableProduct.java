// Stand-in for the maker's licence service: products a licence can name.
package com.seldavex.license;

public enum LicensableProduct {
	STREAMDOCS
}
