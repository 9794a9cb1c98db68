// Stand-in for the maker's common library: JSON to and from objects (Gson).
package com.seldavex.common.util;

import com.google.gson.Gson;

/**
 * JSON conversion with Gson.
 */
public final class FormatUtils {

	private static final Gson GSON = new Gson();

	private FormatUtils() {
	}

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}
}
