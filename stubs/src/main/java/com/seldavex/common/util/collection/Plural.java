// Stand-in for the maker's common library: a one-entry map.
package com.seldavex.common.util.collection;

import java.util.HashMap;
import java.util.Map;

public final class Plural {

	private Plural() {
	}

	/**
	 * A mutable map holding one entry.
	 */
	public static <K, V> Map<K, V> asMap(K key, V value) {
		Map<K, V> map = new HashMap<>();
		map.put(key, value);
		return map;
	}
}
