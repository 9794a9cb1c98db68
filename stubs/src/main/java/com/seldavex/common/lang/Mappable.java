package com.seldavex.common.lang;

public interface Mappable<I, O> {

	O map(I input);
}
