/*
 * Serves per-resource document counters as time series, either as a total per period or as running
 * totals.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.statistics.common.StatisticsPeriodUnit;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeZoneStatisticsService extends HourlyStatisticsService<TimeZoneStatistics> {

	@Autowired
	private TimeZoneStatisticsDao dao;

	@Override
	TimeZoneStatistics newInstance() {
		return new TimeZoneStatistics();
	}

	/**
	 * A null resource is passed through to the DAO, which then sums the counts of every resource.
	 */
	public List<TimeZoneStatistics> getGroupedStatistics(Date startDate, Date endDate, PdfResource resource, StatisticsPeriodUnit periodUnit) {
		String[] periodAppliedGroupBy = getPeriodAppliedGroupBy(periodUnit);
		
		List<TimeZoneStatistics> statisticsList = dao.fetchSumByGroups(startDate, endDate, resource, periodAppliedGroupBy);
		return fillUpNonExistentTime(startDate, endDate, periodUnit, statisticsList);
	}

	public List<TimeZoneStatistics> getAccumulatedStatistics(Date startDate, Date endDate, PdfResource resource,
			StatisticsPeriodUnit periodUnit) {
		List<TimeZoneStatistics> statisticsList = getGroupedStatistics(startDate, endDate, resource, periodUnit);
		accumulate(statisticsList);
		
		return statisticsList;
	}

	/**
	 * Turns the list into running totals in place. From the second item on, each item adds the
	 * previous item's already-accumulated counts, so opens of 2, 0, 5 become 2, 2, 7. A list of
	 * zero or one item stays unchanged.
	 */
	protected void accumulate(List<TimeZoneStatistics> statisticsList) {
		for(int i = 1; i < statisticsList.size(); i++) {
			TimeZoneStatistics statistics = statisticsList.get(i);
			TimeZoneStatistics previousStatistics = statisticsList.get(i - 1);
			statistics.accumulate(previousStatistics);
		}
	}
}
