/*
 * Quartz job that clears stale entries from the Ep module workspace directory. It deletes each
 * direct child whose last-modified time is more than one hour old: plain files directly and
 * directories through FileUtils.deleteDir.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;

public class EpModuleWorkspaceRemover extends AncientQuartzJob {

    private static final long EXPIRATION_CRITERIA = TimeUnit.HOURS.toMillis(1);

    @Override
    public void exec(JobExecutionContext context) {

        File workspace = StreamdocsSettings.epModuleWorkspace();
        // A missing or non-directory workspace ends the run, which also keeps listFiles from
        // returning null below.
        if (!workspace.isDirectory()) return;

        File[] targets = getTargets(workspace);

        for (File target : targets) {
            try {
                if (target.isFile()) target.delete();
                else FileUtils.deleteDir(target);
            } catch (Throwable t) {
                // A failure on one entry is logged, and the loop goes on to the remaining entries.
                logger.warn("Failed to delete workspace directory [{}]", target);
            }
        }
    }

    private File[] getTargets(File workspace) {
        return workspace.listFiles(new FileFilter() {
            @Override
            public boolean accept(File target) {
                // Example: an entry last modified at 10:00 qualifies only after 11:00.
                return System.currentTimeMillis() > target.lastModified() + EXPIRATION_CRITERIA;
            }
        });
    }
}
