/*
 * Keeps one system-usage row for the current hour and serves averaged usage over a date range.
 * createOrUpdateCurrentStatistics finds or creates the row for the hour, folds in fresh CPU, RAM
 * and storage readings from SystemCapacity, and writes the row back. getGroupedStatistics averages
 * the stored rows per period group and passes them to the inherited fill-up step.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.core.management.SystemCapacity;
import com.seldavex.pdf.sd.statistics.common.StatisticsPeriodUnit;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SystemUsageStatisticsService extends HourlyStatisticsService<SystemUsageStatistics> {

	@Autowired
	private SystemUsageStatisticsDao dao;
	
	@Autowired
	private SystemCapacity systemCapacity;

	@Override
	SystemUsageStatistics newInstance() {
		return new SystemUsageStatistics();
	}

	/**
	 * NOT_SUPPORTED runs this outside any transaction and suspends a caller's transaction if there
	 * is one.
	 */
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void createOrUpdateCurrentStatistics() {
		SystemUsageStatistics systemUsageStatistics = dao.fetchCurrentStatistics();
		try {
			if(systemUsageStatistics == null) {
				systemUsageStatistics = new SystemUsageStatistics();
				systemUsageStatistics.currentTime();
				dao.save(systemUsageStatistics);
			}
		} catch (Exception e) {
			// If saving the new row throws, the row for the hour is read again, so the readings go
			// into whatever row the store now holds.
			systemUsageStatistics = dao.fetchCurrentStatistics();
		}
		
		// Each reading is multiplied by 100.0 before it is averaged in, so a reading of 0.25 is
		// passed as 25.0.
		systemUsageStatistics.calculateAvgCpuUsage(systemCapacity.cpuUsage() * 100.0);
		systemUsageStatistics.calculateAvgRamUsage(systemCapacity.ramUsage() * 100.0);
		systemUsageStatistics.calculateAvgStorageUsage(systemCapacity.storageUsage() * 100.0);
		systemUsageStatistics.increaseMeasuredCount();
		dao.update(systemUsageStatistics);
	}

	public List<SystemUsageStatistics> getGroupedStatistics(Date startDate, Date endDate, StatisticsPeriodUnit periodUnit) {
		String[] periodAppliedGroupBy = getPeriodAppliedGroupBy(periodUnit);
		List<SystemUsageStatistics> systemUsageStatisticsList = dao.fetchAvgByGroups(startDate, endDate, periodAppliedGroupBy);
		
		return fillUpNonExistentTime(startDate, endDate, periodUnit, systemUsageStatisticsList);
	}
}
