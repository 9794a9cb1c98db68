// Stand-in for the maker's common library: a product's error-code prefix.
package com.seldavex.common.code;

/**
 * A product that owns error codes. The prefix starts every code string of that product.
 */
public interface ProductCode {

	String code();
}
