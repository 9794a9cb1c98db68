// Stand-in for the maker's common library: converts one value into another.
package com.seldavex.common.lang;

public interface Convertable<S, T> {

	T convert(S from);
}
