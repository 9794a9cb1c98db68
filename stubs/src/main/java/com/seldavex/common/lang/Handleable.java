package com.seldavex.common.lang;

public interface Handleable<T> {

	void handle(T param);
}
