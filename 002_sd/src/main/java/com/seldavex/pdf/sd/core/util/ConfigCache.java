/*
 * Caches a converted configuration property: each get reads the property anew through Config and
 * reruns the converter only when the raw string differs from the one last converted.
 */
package com.seldavex.pdf.sd.core.util;

import com.seldavex.common.env.Config;
import com.seldavex.common.lang.Convertable;
import com.seldavex.common.lang.Creatable;

public class ConfigCache<T> extends ConversionCache<String,T>{
	public ConfigCache(final String key, Convertable<String,T> valueConverter) {
		super(new Creatable<String>() {
			@Override
			public String create() {
				return Config.getProperty(key);
			}
		}, valueConverter);
	}

	public ConfigCache(final String key, final String defaultValue, Convertable<String,T> valueConverter) {
		super(new Creatable<String>() {
			@Override
			public String create() {
				return Config.getProperty(key,defaultValue);
			}
		}, valueConverter);
	}
	
	
}
