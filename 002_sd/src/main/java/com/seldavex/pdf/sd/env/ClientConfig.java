/*
 * Builds the client-side configuration map that ConfigService exposes. At construction it loads,
 * for each of three property categories, the input type of each client-scoped StreamdocsConfig row
 * from the database and keys it as "<prefix>.<key>". On each call, getClientConfig reads the
 * current category Properties from Config and converts values typed "number" to Integer and
 * "check" to Boolean. getClientConfigJson then splits the dotted keys into nested maps.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.env.Config;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.pdf.sd.core.StreamDocsCore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
class ClientConfig {

	/**
	 * Maps Config category name to JSON key prefix; insertion order fixes the order in which
	 * categories are read and emitted.
	 */
	private final Map<String, String> categories;
	/**
	 * Filled only in the constructor, so database changes to input types are not seen until a new
	 * instance is built.
	 */
	private final Map<String, String> inputTypes;

	@Autowired
	ClientConfig(@Qualifier("commonDao") CommonDao<StreamdocsConfig> configDao) {
		Logger logger = LoggerFactory.getLogger(StreamDocsCore.class);
		logger.debug(MarkerFactory.getMarker("ENVIRONMENT"), "Building client-input-types.");

		categories = buildCategories();
		inputTypes = new HashMap<String, String>();
		// One conditions map is reused; each iteration overwrites both keys before the query.
		Map<String, Serializable> conditions = new HashMap<String, Serializable>();

		for (String category : categories.keySet()) {

			String setOn = ConfigType.client.getSetOn();
			conditions.put("setOn", setOn);
			conditions.put("category", category);

			List<StreamdocsConfig> list = configDao.fetchListByProperties(StreamdocsConfig.class, conditions);
			for (StreamdocsConfig config : list) {
				// E.g. category "viewProperties" with config key "zoom" becomes "viewConf.zoom",
				// the same form getClientConfig builds for lookups.
				String key = categories.get(category) + "." + config.getKey();
				String inputType = config.getInputType();

				inputTypes.put(key, inputType);
			}
		}

		logger.info(MarkerFactory.getMarker("ENVIRONMENT"), "Built [{}] client-input-type(s). - {}", inputTypes.size(), inputTypes);
	}

	private final Map<String, String> buildCategories() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("clientProperties", "env");
		map.put("viewProperties", "viewConf");
		map.put("preferences", "preferences");

		return map;
	}

	/**
	 * 
	 * @return {@code component.key} pair configurations
	 */
	public Map<String, Object> getClientConfig() {
		Map<String, Object> configs = new LinkedHashMap<String, Object>(64);

		for (String category : categories.keySet()) {
			Properties properties = Config.getProperties(category);

			for (Map.Entry<Object, Object> entry : properties.entrySet()) {

				// The cast requires every property value to be a String.
				String value = (String) entry.getValue();
				String jsonKey = categories.get(category) + "." + entry.getKey();

				String inputType = inputTypes.get(jsonKey);

				// "number" uses Integer.parseInt, so "8" gives 8 and a non-integer value throws
				// NumberFormatException. "check" gives true only for "true", ignoring case. Any
				// other or missing type keeps the raw string.
				if ("number".equals(inputType)) {
					configs.put(jsonKey, Integer.parseInt(value));
				} else if ("check".equals(inputType)) {
					configs.put(jsonKey, Boolean.parseBoolean(value));
				} else {
					configs.put(jsonKey, value);
				}

			}
		}

		return configs;
	}

	public Map<String, Object> getClientConfigJson() {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		Map<String, Object> configs = getClientConfig();
		for (Map.Entry<String, Object> entry : configs.entrySet()) {
			createSubJsonObject(json, entry.getKey(), entry.getValue());
		}
		return json;
	}

	/**
	 * recursively create sub json object from <code>key</code>.
	 * 
	 * <br><br>The given sample is as follow.
	 * <pre>
	 * {@code
	 * createSubJsonObject(json, "view.scroll.scrollSpeed", 8);
	 * createSubJsonObject(json, "view.scroll.endBehavior", "endNextNew");
	 * }
	 * </pre>
	 * <br>The result of this code is as follow.
	 * 
	 * <pre>
	 * 	{
	 * 		"view": {
	 * 			"scroll": {
	 * 				"scrollSpeed": 8,
	 * 				"endBehavior": "endNextNew"
	 * 			}
	 *      }
	 *  }
	 * </pre>
	 */
	private void createSubJsonObject(Map<String, Object> json, String key, Object value) {
		int index = key.indexOf(".");
		if (index == -1) {
			json.put(key, value);
		} else {
			String childKey = key.substring(0, index);
			Map<String, Object> child;
			// An existing child map is reused, so keys sharing a prefix merge into one nested
			// object.
			if (json.containsKey(childKey)) {
				child = (Map<String, Object>) json.get(childKey);
			} else {
				child = new LinkedHashMap<String, Object>();
				json.put(childKey, child);
			}
			createSubJsonObject(child, key.substring(index + 1), value);
		}
	}

}
