/*
 * Quartz job that deletes each entry in the configured command-log directory whose last-modified
 * time is more than 30 days old, and logs each deletion result at debug level.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.pdf.sd.StreamdocsSettings;

import java.io.File;

import org.quartz.JobExecutionContext;

public class CommandLogRemover extends AncientQuartzJob {

    // 30 days
    private static final long DAYS_30 = 30L * 24 * 60 * 60 * 1000;

    @Override
    public void exec(JobExecutionContext context) {

        File logDirectory = new File(StreamdocsSettings.pdfCommandLogDir());
        File[] files = logDirectory.listFiles();
        // listFiles returns null when the path is missing or is not a directory, so that case
        // simply ends the run.
        if (null == files || files.length == 0) return;

        for (File file : files) {
            long lastModified = file.lastModified();
            if (lastModified < System.currentTimeMillis() - DAYS_30) {
                boolean deleted = file.delete();
                logger.debug("deleted expired log file. path : {}, deleted ? {}", file.getAbsolutePath(), deleted);
            }
        }
    }
}
