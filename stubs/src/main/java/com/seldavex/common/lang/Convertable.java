package com.seldavex.common.lang;

public interface Convertable<S, T> {

	T convert(S from);
}
