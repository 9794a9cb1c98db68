// Stand-in for the maker's common library: the current time and calendar rounding.
package com.seldavex.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	public static Date now() {
		return new Date();
	}

	public static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Zeroes, in place, the given time field (HOUR_OF_DAY, MINUTE, SECOND or MILLISECOND) and
	 * every finer one: MINUTE leaves the start of the hour, HOUR_OF_DAY the start of the day.
	 */
	public static Calendar floor(Calendar calendar, int field) {
		boolean clear = false;
		for (int f : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
			clear |= f == field;
			if (clear)
				calendar.set(f, 0);
		}
		return calendar;
	}
}
