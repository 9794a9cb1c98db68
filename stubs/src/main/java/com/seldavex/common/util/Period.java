// Stand-in for the maker's common library: durations written as "1d12H".
package com.seldavex.common.util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration written as one or more groups of digits and a unit: y (year), M (month), w (week),
 * d (day), H (hour), m (minute), s (second), S (millisecond), e.g. "30m" or "1d12H".
 */
public final class Period {

	private static final Pattern GROUP = Pattern.compile("(\\d+)([yMwdHmsS])");
	private static final String UNITS = "yMwdHmsS";
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
	/** Fixed lengths used by timeMillis; a year counts 365 days and a month 30. */
	private static final long[] MILLIS = { 365L * 86400000, 30L * 86400000, 7L * 86400000, 86400000, 3600000, 60000, 1000, 1 };

	private final long[] amounts = new long[UNITS.length()];

	private Period(String text) {
		if (text == null || !text.matches("(\\d+[yMwdHmsS])+"))
			throw new IllegalArgumentException("Invalid period: " + text);
		Matcher m = GROUP.matcher(text);
		while (m.find())
			amounts[UNITS.indexOf(m.group(2))] += Long.parseLong(m.group(1));
	}

	public static Period of(String text) {
		return new Period(text);
	}

	public long timeMillis() {
		long total = 0;
		for (int i = 0; i < amounts.length; i++)
			total += amounts[i] * MILLIS[i];
		return total;
	}

	/**
	 * Adds the period (sign -1 subtracts it) to the calendar, month and year by the calendar.
	 */
	void addTo(Calendar calendar, int sign) {
		for (int i = 0; i < amounts.length; i++)
			if (amounts[i] != 0)
				calendar.add(FIELDS[i], (int) (sign * amounts[i]));
	}
}
