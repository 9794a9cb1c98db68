/*
 * Grain at which statistics are grouped. getCalendarField maps YEARLY, MONTHLY and DAILY to their
 * own Calendar fields, and every other value to HOUR_OF_DAY.
 */
package com.seldavex.pdf.sd.statistics.common;

import java.util.Calendar;

public enum StatisticsPeriodUnit {
	HOURLY,
	DAILY,
	MONTHLY,
	YEARLY;

	public int getCalendarField() {
		switch (this) {
		case YEARLY: return Calendar.YEAR;
		case MONTHLY: return Calendar.MONTH;
		case DAILY: return Calendar.DAY_OF_MONTH;
		default: return Calendar.HOUR_OF_DAY;
		}
	}
}
