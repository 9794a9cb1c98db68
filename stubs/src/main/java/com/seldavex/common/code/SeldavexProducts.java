// Stand-in for the maker's common library: the products' error-code prefixes.
package com.seldavex.common.code;

public enum SeldavexProducts implements ProductCode {

	COMMON("BEP"),
	STREAMDOCS("BSD"),
	THIRD_PARTY("BTP");

	private final String prefix;

	SeldavexProducts(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public String code() {
		return prefix;
	}
}
