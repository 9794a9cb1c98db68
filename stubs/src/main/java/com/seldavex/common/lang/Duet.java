// Stand-in for the maker's common library: a pair of values.
package com.seldavex.common.lang;

import java.io.Serializable;

/**
 * An immutable pair.
 */
public class Duet<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public Duet(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
