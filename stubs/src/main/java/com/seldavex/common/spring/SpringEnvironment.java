package com.seldavex.common.spring;

import com.seldavex.common.env.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Named property sets of the application. As a bean it copies every {@link Properties} bean of the
 * context, under its bean name, into the sets and into {@link Config}'s flat store (in the order
 * the beans are registered; a later set wins), then installs itself as {@link Config#getEnvironment()}.
 */
public class SpringEnvironment implements ApplicationContextAware {

	private final Map<String, Properties> named = new LinkedHashMap<>();
	private final List<Properties> unnamed = new ArrayList<>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		for (Map.Entry<String, Properties> entry : applicationContext.getBeansOfType(Properties.class).entrySet()) {
			addProperties(entry.getKey(), entry.getValue());
			Config.getAllProperties().putAll(entry.getValue());
		}
		Config.setEnvironment(this);
	}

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

	public synchronized void addProperties(String name, Properties properties) {
		named.put(name, properties);
	}

	/**
	 * Registers a set that has no name.
	 */
	public synchronized void addProperties(Properties properties) {
		unnamed.add(properties);
	}

	public synchronized void adopt(SpringEnvironment other) {
		synchronized (other) {
			for (Map.Entry<String, Properties> entry : other.named.entrySet())
				named.putIfAbsent(entry.getKey(), entry.getValue());
			unnamed.addAll(other.unnamed);
		}
	}
}
