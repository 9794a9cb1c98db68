// Stand-in for the maker's common library: a date moved by a period.
package com.seldavex.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Moves a date by a {@link Period}: create(date).period("1d").later().shift().
 */
public final class TimeShift {

	private final Date base;
	private Period period;
	private int sign = 1;

	private TimeShift(Date base) {
		this.base = base;
	}

	public static TimeShift create() {
		return new TimeShift(new Date());
	}

	public static TimeShift create(Date base) {
		return new TimeShift(base);
	}

	public TimeShift period(String period) {
		this.period = Period.of(period);
		return this;
	}

	public TimeShift later() {
		sign = 1;
		return this;
	}

	public TimeShift ago() {
		sign = -1;
		return this;
	}

	public Date shift() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(base);
		if (period != null)
			period.addTo(calendar, sign);
		return calendar.getTime();
	}
}
