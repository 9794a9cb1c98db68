package com.seldavex.common.lang;

import com.seldavex.common.spring.ApplicationContextProvider;

import java.beans.Introspector;

import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * Static bean lookups in the application context.
 */
public final class Beans {

	private Beans() {
	}

	/**
	 * The bean of the type. When several beans have the type and none is primary, the one named
	 * after the type (decapitalised simple name, e.g. "commonDao") is taken.
	 */
	public static <T> T bean(Class<T> type) {
		ApplicationContext context = ApplicationContextProvider.getApplicationContext();
		try {
			return context.getBean(type);
		} catch (NoUniqueBeanDefinitionException e) {
			String name = Introspector.decapitalize(type.getSimpleName());
			if (context.containsBean(name))
				return context.getBean(name, type);
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T bean(String name) {
		return (T) ApplicationContextProvider.getApplicationContext().getBean(name);
	}
}
