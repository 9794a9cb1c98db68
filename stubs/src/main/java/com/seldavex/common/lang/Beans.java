// Stand-in for the maker's common library: looks up Spring beans by type or name.
package com.seldavex.common.lang;

import com.seldavex.common.spring.ApplicationContextProvider;

/**
 * Static bean lookups in the application context.
 */
public final class Beans {

	private Beans() {
	}

	public static <T> T bean(Class<T> type) {
		return ApplicationContextProvider.getApplicationContext().getBean(type);
	}

	@SuppressWarnings("unchecked")
	public static <T> T bean(String name) {
		return (T) ApplicationContextProvider.getApplicationContext().getBean(name);
	}
}
