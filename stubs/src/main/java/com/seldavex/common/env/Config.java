// Stand-in for the maker's common library: the process-wide settings, with system properties as the fallback.
package com.seldavex.common.env;

import com.seldavex.common.spring.SpringEnvironment;

import java.util.Properties;

/**
 * The process-wide live configuration: one flat, mutable property store that every lookup reads,
 * with JVM system properties as the fallback, plus the named property sets of the environment.
 */
public final class Config {

	private static final Properties ALL = new Properties();
	private static final SpringEnvironment environment = new SpringEnvironment();

	private Config() {
	}

	public static String getProperty(String key) {
		String value = ALL.getProperty(key);
		return value != null ? value : System.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value != null ? value : defaultValue;
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @throws NumberFormatException if the key is missing or not an int
	 */
	public static int getInt(String key) {
		String value = getProperty(key);
		return Integer.parseInt(value == null ? null : value.trim());
	}

	public static int getInt(String key, int defaultValue) {
		try {
			return getInt(key);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void setProperty(String key, String value) {
		ALL.setProperty(key, value);
	}

	/**
	 * The live flat store: changes made to it are seen by every later lookup.
	 */
	public static Properties getAllProperties() {
		return ALL;
	}

	/**
	 * The live named property set, or null if no set has that name.
	 */
	public static Properties getProperties(String setName) {
		return environment.findProperties(setName);
	}

	public static SpringEnvironment getEnvironment() {
		return environment;
	}
}
