package com.seldavex.common.lang;

public interface Creatable<T> {

	T create();
}
