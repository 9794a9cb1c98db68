package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.lang.Convertable;
import com.seldavex.common.lang.Creatable;

/**
 * The supplier is called on every get. The converter runs only when the supplied value differs
 * from the cached source.
 */
public class ConversionCache<S,T> {
	
	private final Creatable<S> supplier;
	private final Convertable<S,T> valueConverter;
	private volatile S source;
	private volatile T value;
	
	public ConversionCache(Creatable<S> supplier, Convertable<S,T> valueConverter) {
		this.supplier = supplier;
		this.valueConverter = valueConverter;
	}
	
	public T get() {
		S origin = supplier.create();
		// The supplied value must not be null. A null converted value is never served from the
		// cache, so the conversion repeats on each call.
		if(null != value && origin.equals(source)) {
			return value;
		}
		synchronized(this) {
			if(null != value && origin.equals(source)) {
				return value;
			}
			// The value is set before its source, so a reader that sees the new source sees its value.
			value = valueConverter.convert(origin);
			source = origin;
		}
		return value;
	}
}
