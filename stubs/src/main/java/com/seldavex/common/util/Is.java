// Stand-in for the maker's common library: tells empty values from the rest.
package com.seldavex.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Emptiness tests for any value: null, an empty char sequence, collection, map or array is empty;
 * any other value is not.
 */
public final class Is {

	private Is() {
	}

	public static boolean empty(Object value) {
		return ObjectUtils.isEmpty(value);
	}

	public static boolean notEmpty(Object value) {
		return ObjectUtils.isNotEmpty(value);
	}
}
