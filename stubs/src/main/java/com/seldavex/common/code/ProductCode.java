package com.seldavex.common.code;

/**
 * A product that owns error codes. The prefix starts every code string of that product.
 */
public interface ProductCode {

	String code();
}
