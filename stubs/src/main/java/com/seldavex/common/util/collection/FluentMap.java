// Stand-in for the maker's common library: a map filled by chained calls.
package com.seldavex.common.util.collection;

import java.util.LinkedHashMap;

/**
 * An insertion-ordered map that is filled by chained calls.
 */
public class FluentMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public FluentMap<K, V> entry(K key, V value) {
		put(key, value);
		return this;
	}
}
