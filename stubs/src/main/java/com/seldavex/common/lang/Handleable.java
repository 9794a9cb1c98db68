// Stand-in for the maker's common library: handles a value.
package com.seldavex.common.lang;

public interface Handleable<T> {

	void handle(T param);
}
