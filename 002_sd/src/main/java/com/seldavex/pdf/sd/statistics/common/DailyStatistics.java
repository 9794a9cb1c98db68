/*
 * Base mapping for statistics rows keyed by calendar day. The day is stored as separate year,
 * month, day-of-month and weekday columns plus a timestamp. The fluent setters return the subclass
 * through self(), so chained calls keep the concrete type. time(Calendar) fills every column from
 * one calendar, currentTime feeds it the present moment, and time() rebuilds the calendar from the
 * stored parts when no timestamp is set. toMap adds these fields to the parent's map.
 */
package com.seldavex.pdf.sd.statistics.common;

import com.seldavex.common.spring.orm.IdentifiableEntity;
import com.seldavex.common.spring.orm.Statistics;
import com.seldavex.common.util.DateUtils;
import com.seldavex.common.util.collection.FluentMap;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class DailyStatistics<DERIVED extends DailyStatistics<DERIVED>>
		extends IdentifiableEntity<DERIVED>
		implements Statistics {

	private static final long serialVersionUID = 1L;

	@Column(name = "yyyy")
	protected Integer year;

	@Column(name = "mm")
	protected Integer month;

	@Column(name = "dd")
	protected Integer date;

	@Column(name = "day_of_week")
	protected Integer day;

	@Column(name = "n_timestamp")
	protected Date timestamp;

	/**
	 * Unchecked cast, which holds as long as each subclass names itself as DERIVED.
	 */
	@Override
	protected DERIVED self() {
		return (DERIVED) this;
	}

	public DERIVED year(Integer year) {
		setYear(year);
		return self();
	}

	public DERIVED month(Integer month) {
		setMonth(month);
		return self();
	}

	public DERIVED date(Integer date) {
		setDate(date);
		return self();
	}

	public DERIVED day(Integer day) {
		setDay(day);
		return self();
	}

	public DERIVED timestamp(Date timestamp) {
		setTimestamp(timestamp);
		return self();
	}

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public Integer getDate() {
		return date;
	}

	public void setDate(Integer date) {
		this.date = date;
	}

	public Integer getDay() {
		return day;
	}

	public void setDay(Integer day) {
		this.day = day;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Converts Calendar's conventions: the zero-based MONTH plus one gives March as 3, and
	 * DAY_OF_WEEK minus one gives Sunday as 0 and Saturday as 6.
	 */
	public DERIVED time(Calendar c) {
		return year(c.get(Calendar.YEAR))
			.month(c.get(Calendar.MONTH) + 1)
			.date(c.get(Calendar.DAY_OF_MONTH))
			.day(c.get(Calendar.DAY_OF_WEEK) - 1)
			.timestamp(new Date(c.getTimeInMillis()));
	}

	public DERIVED currentTime() {
		final Calendar cal = Calendar.getInstance();
		DateUtils.floor(cal, Calendar.HOUR_OF_DAY);
		
		return time(cal);
	}

	/**
	 * Fills the columns only when no timestamp is set. Year, month and date are then required, and
	 * the timestamp becomes midnight of that day; month 3 is set as Calendar month 2.
	 */
	public void time() {
		if (null != timestamp) return;
		if (null == year || null == month || null == date) 
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Timestamp MUST NOT BE NULL.");
		
		final Calendar c = Calendar.getInstance();
		c.set(
			year.intValue(),
			month.intValue() - 1,
			date.intValue(),
			0,
			0,
			0
		);
		// The six-argument set leaves the milliseconds from getInstance().
		c.set(Calendar.MILLISECOND, 0);
		
		time(c);
	}

	@Override
	public FluentMap<String, Serializable> toMap() {
		return super.toMap()
			.entry("year", year)
			.entry("month", month)
			.entry("date", date)
			.entry("day", day)
			.entry("timestamp", timestamp)
		;
	}

}
