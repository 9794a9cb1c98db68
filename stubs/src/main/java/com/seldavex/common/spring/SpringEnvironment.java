// Stand-in for the maker's common library: named property sets of the application.
package com.seldavex.common.spring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Named property sets of the application.
 */
public class SpringEnvironment {

	private final Map<String, Properties> named = new LinkedHashMap<>();
	private final List<Properties> unnamed = new ArrayList<>();

	/**
	 * The named set; an unknown name gets a new, empty set.
	 */
	public synchronized Properties getProperties(String name) {
		Properties properties = named.get(name);
		if (properties == null)
			named.put(name, properties = new Properties());
		return properties;
	}

	/**
	 * The named set, or null if there is none.
	 */
	public synchronized Properties findProperties(String name) {
		return named.get(name);
	}

	/**
	 * Registers a set that has no name.
	 */
	public synchronized void addProperties(Properties properties) {
		unnamed.add(properties);
	}
}
