// Stand-in for the maker's common library: puts a message and named values on an exception and throws it.
package com.seldavex.common.err;

import com.seldavex.common.code.SeldavexException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects a message and snapshots, then puts them on an exception and throws it.
 */
public class Tracer<T> {

	private final Map<String, Object> snapshots = new LinkedHashMap<>();
	private String format;
	private Object[] args;

	public static <T> Tracer<T> create() {
		return new Tracer<>();
	}

	public Tracer<T> snapshot(String key, Object value) {
		snapshots.put(key, value);
		return this;
	}

	public Tracer<T> message(String format, Object... args) {
		this.format = format;
		this.args = args;
		return this;
	}

	public <E extends Throwable> void fire(E e) throws E {
		if (e instanceof SeldavexException) {
			SeldavexException se = (SeldavexException) e;
			if (format != null)
				se.message(format, args);
			for (Map.Entry<String, Object> entry : snapshots.entrySet())
				se.snapshot(entry.getKey(), entry.getValue());
		}
		throw e;
	}
}
