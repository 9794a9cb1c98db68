package com.seldavex.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness tests for any value: null, an empty char sequence, collection, map or array is empty;
 * any other value is not.
 */
public final class Is {

	private Is() {
	}

	public static boolean empty(Object value) {
		if (value == null)
			return true;
		if (value instanceof CharSequence)
			return ((CharSequence) value).length() == 0;
		if (value instanceof Collection)
			return ((Collection<?>) value).isEmpty();
		if (value instanceof Map)
			return ((Map<?, ?>) value).isEmpty();
		if (value.getClass().isArray())
			return Array.getLength(value) == 0;
		return false;
	}

	public static boolean notEmpty(Object value) {
		return !empty(value);
	}
}
