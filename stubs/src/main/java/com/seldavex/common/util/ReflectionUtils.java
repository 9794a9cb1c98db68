// Stand-in for the maker's common library: field-level reflection on beans.
package com.seldavex.common.util;

import com.google.gson.Gson;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Field-level reflection on beans.
 */
public final class ReflectionUtils {

	private static final Gson GSON = new Gson();

	private ReflectionUtils() {
	}

	/**
	 * The instance fields (inherited ones first) by name.
	 */
	public static Map<String, Object> toMap(Object bean) {
		Map<String, Object> map = new LinkedHashMap<>();
		org.springframework.util.ReflectionUtils.doWithFields(bean.getClass(), field -> {
			org.springframework.util.ReflectionUtils.makeAccessible(field);
			map.put(field.getName(), field.get(bean));
		}, field -> !Modifier.isStatic(field.getModifiers()));
		return map;
	}

	/**
	 * The simple class name and every instance field, e.g. "Type[a=1,b=x]".
	 */
	public static String describeInstance(Object bean) {
		return ReflectionToStringBuilder.toString(bean, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * Copies every non-static, non-final field; to must be of from's class or a subclass.
	 */
	public static void copy(Object from, Object to) {
		org.springframework.util.ReflectionUtils.shallowCopyFieldState(from, to);
	}

	/**
	 * A new instance (made by its no-arg constructor) whose fields are set from the map entries
	 * of the same names. Values are converted leniently (e.g. 1.0 to a long field, "true" to a
	 * boolean); unknown keys are ignored.
	 */
	public static <T> T fromMap(Map<String, Object> map, Class<T> type) {
		return GSON.fromJson(GSON.toJsonTree(map), type);
	}
}
