// Stand-in for the maker's common library: copies the resolved placeholders into Config and names the property sets.
package com.seldavex.common.spring;

import com.seldavex.common.env.Config;

import java.util.List;
import java.util.Properties;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * The "springPropsCopier" bean: copies the placeholder properties of the Spring XML into
 * {@link Config} and into its named set "bootstrapProperties", with their placeholders resolved the
 * way the XML's placeholder configurer resolves them in override mode: a JVM system property (then
 * an environment variable) of the same key wins over the file.
 */
public class SpringPropertiesCopier {

	private static final PropertyPlaceholderHelper HELPER = new PropertyPlaceholderHelper("${", "}", ":", false);

	public SpringPropertiesCopier(final Properties placeholderProperties) {
		PropertyPlaceholderHelper.PlaceholderResolver resolver = new PropertyPlaceholderHelper.PlaceholderResolver() {
			@Override
			public String resolvePlaceholder(String key) {
				String value = System.getProperty(key);
				if (value == null)
					value = System.getenv(key);
				return value != null ? value : placeholderProperties.getProperty(key);
			}
		};
		Properties bootstrap = Config.getEnvironment().getProperties("bootstrapProperties");
		for (String key : placeholderProperties.stringPropertyNames())
			bootstrap.setProperty(key, HELPER.replacePlaceholders(resolver.resolvePlaceholder(key), resolver));
		Config.getAllProperties().putAll(bootstrap);
	}

	/**
	 * Names the property sets that are filled later (from the DB config rows), so that
	 * {@link Config#getProperties(String)} finds them.
	 */
	public void setPropertySets(List<String> names) {
		for (String name : names)
			Config.getEnvironment().getProperties(name);
	}
}
