// Stand-in for the maker's common library: creates a value.
package com.seldavex.common.lang;

public interface Creatable<T> {

	T create();
}
