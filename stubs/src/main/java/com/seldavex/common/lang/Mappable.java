// Stand-in for the maker's common library: maps one value to another.
package com.seldavex.common.lang;

public interface Mappable<I, O> {

	O map(I input);
}
