package com.seldavex.common.lang;

public interface Initializable {

	void init();
}
