/*
 * Stores per-resource document counters for one hour: how often a resource was opened, downloaded
 * and printed. The unique constraint on the year, month, day, hour and resource columns allows
 * only one row per resource per hour. increaseCount raises one counter by one, and accumulate adds
 * another row's counters into this one to build running totals.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.statistics.common.HourlyStatistics;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(
	name = "sd_time_document_statistics", 
	uniqueConstraints = { 
		@UniqueConstraint(columnNames = {"yyyy", "mm", "dd", "hh", "streamdocs_id"}) 
})
public class TimeZoneStatistics
		extends HourlyStatistics<TimeZoneStatistics> {

	private static final long serialVersionUID = 1L;

	@Column(name = "open_cnt")
	protected long openCount = 0;

	@Column(name = "down_cnt")
	protected long downCount = 0;

	@Column(name = "print_cnt")
	protected long printCount = 0;

	// Required link to the resource; its column is part of the unique key.
	@ManyToOne(optional = false)
	@JoinColumn(name = "streamdocs_id")
	private PdfResource resource;

	public long getOpenCount() {
		return openCount;
	}

	public long getDownCount() {
		return downCount;
	}

	public long getPrintCount() {
		return printCount;
	}
	
	public PdfResource getPdfResource() {
		return resource;
	}

	public void setPdfResource(PdfResource resource) {
		this.resource = resource;
	}

	public void increaseDownCount(long val) {
		this.downCount += val;
	}

	public void increaseOpenCount(long val) {
		this.openCount += val;
	}

	public void increasePrintCount(long val) {
		this.printCount += val;
	}

	// A null count type, or any value other than the three checked, changes nothing.
	public void increaseCount(CountType countType) {
		if(CountType.OPEN_COUNT == countType) {
			this.increaseOpenCount(1);
		} else if(CountType.DOWN_COUNT == countType) {
			this.increaseDownCount(1);
		} else if(CountType.PRINT_COUNT == countType) {
			this.increasePrintCount(1);
		}
	}

	// Adds all three of the other row's counters into this row and leaves the other row unchanged;
	// the argument must not be null.
	public void accumulate(TimeZoneStatistics previousStatistics) {
		this.increaseDownCount(previousStatistics.getDownCount());
		this.increaseOpenCount(previousStatistics.getOpenCount());
		this.increasePrintCount(previousStatistics.getPrintCount());
	}

}
