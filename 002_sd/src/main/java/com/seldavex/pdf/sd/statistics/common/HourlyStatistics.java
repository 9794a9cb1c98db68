/*
 * Adds an hour column to the day-keyed statistics base, so rows are keyed down to the hour. It
 * overrides currentTime, time(Calendar) and time() to carry the hour, and it stores the timestamp
 * as a java.sql.Timestamp.
 */
package com.seldavex.pdf.sd.statistics.common;

import com.seldavex.common.util.DateUtils;
import com.seldavex.common.util.collection.FluentMap;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

@MappedSuperclass
public class HourlyStatistics<T extends HourlyStatistics<T>>
		extends DailyStatistics<T> {

	private static final long serialVersionUID = 1L;

	@Column(name = "hh")
	protected Integer hour;

	public T hour(Integer hour) {
		setHour(hour);
		return self();
	}

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	@Override
	public T currentTime() {
		final Calendar cal = Calendar.getInstance();
		DateUtils.floor(cal, Calendar.MINUTE);
		
		return time(cal);
	}

	@Override
	public @Transient T time(Calendar c) {
		return year(c.get(Calendar.YEAR))
			.month(c.get(Calendar.MONTH) + 1)
			.date(c.get(Calendar.DAY_OF_MONTH))
			.day(c.get(Calendar.DAY_OF_WEEK) - 1)
			.hour(c.get(Calendar.HOUR_OF_DAY))
			.timestamp(new Timestamp(c.getTimeInMillis()))
		;
	}

	@Override
	public @Transient void time() {
		if (null != timestamp) return;
		if (null == year) 
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("year MUST NOT BE NULL.");
		
		final Calendar c = Calendar.getInstance();
		c.set(
			year.intValue(),
			null == month ? 0 : month.intValue() - 1,
			null == date ? 1 : date.intValue(),
			null == hour ? 0 : hour.intValue(),
			0, 0
		);
		c.set(Calendar.MILLISECOND, 0);
		
		time(c);
	}

	@Override
	public FluentMap<String, Serializable> toMap() {
		return super.toMap()
			.entry("hour", hour)
		;
	}

}
