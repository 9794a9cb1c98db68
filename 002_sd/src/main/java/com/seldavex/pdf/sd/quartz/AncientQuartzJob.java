/*
 * Base class for the scheduled jobs here: Quartz calls execute, which delegates to the subclass's
 * exec and logs any Exception from it as a warning instead of rethrowing it to Quartz.
 */
package com.seldavex.pdf.sd.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AncientQuartzJob implements Job {

    protected Logger logger;

    public AncientQuartzJob() {
        // The logger is named after this base class, so every subclass logs under the same
        // category.
        this.logger = LoggerFactory.getLogger(AncientQuartzJob.class);
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            exec(context);
        } catch (Exception e) {
            logger.warn("Failed to execute[{}]", context, e);
        }
    }

    public abstract void exec(JobExecutionContext context);
}
