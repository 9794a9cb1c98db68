// Stand-in for the maker's common library: an exception that carries a product's error code.
package com.seldavex.common.code;

import com.seldavex.common.err.CodeAssignedException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error with a product code: the product prefix and a 6-digit number, e.g. "BEP200000". A
 * detail message and diagnostic snapshots can be added fluently.
 */
public class SeldavexException extends CodeAssignedException {

	private static final long serialVersionUID = 1L;

	protected Map<String, Object> snapshots = new LinkedHashMap<>();
	private String detail;

	public SeldavexException(ProductCode productCode, int code) {
		this(productCode, code, null);
	}

	public SeldavexException(ProductCode productCode, int code, Throwable cause) {
		super(format(productCode, code), null, cause);
	}

	/**
	 * Takes the code of the cause when it has one, otherwise the undefined common code.
	 */
	public SeldavexException(Throwable cause) {
		super(cause instanceof CodeAssignedException && ((CodeAssignedException) cause).getCode() != null
				? ((CodeAssignedException) cause).getCode() : format(SeldavexProducts.COMMON, 99999), null, cause);
	}

	public static String format(ProductCode productCode, int code) {
		return productCode.code() + String.format("%06d", code);
	}

	public SeldavexException message(String format, Object... args) {
		detail = args == null || args.length == 0 ? format : String.format(format, args);
		return this;
	}

	public SeldavexException snapshot(String key, Object value) {
		snapshots.put(key, value);
		return this;
	}

	@Override
	public String getMessage() {
		return getCode() + (detail == null ? "" : " " + detail) + (snapshots.isEmpty() ? "" : " " + snapshots);
	}
}
