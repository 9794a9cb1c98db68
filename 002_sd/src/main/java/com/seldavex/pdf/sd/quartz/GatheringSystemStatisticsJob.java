/*
 * Quartz job that asks SystemUsageStatisticsService to create or update the current statistics.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.spring.ApplicationContextProvider;
import com.seldavex.pdf.sd.statistics.SystemUsageStatisticsService;

import org.quartz.JobExecutionContext;

public class GatheringSystemStatisticsJob extends AncientQuartzJob {

    private SystemUsageStatisticsService service;

    @Override
    public void exec(JobExecutionContext context) {
        service().createOrUpdateCurrentStatistics();
    }

    /**
     * Fetches the service from the Spring application context on first use and caches it in the
     * field for later runs of this instance.
     */
    private SystemUsageStatisticsService service() {
        return (null != service) ? service : (service = ApplicationContextProvider.getApplicationContext().getBean(SystemUsageStatisticsService.class));
    }
}
