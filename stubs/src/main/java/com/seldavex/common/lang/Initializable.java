// Stand-in for the maker's common library: something to initialise.
package com.seldavex.common.lang;

public interface Initializable {

	void init();
}
