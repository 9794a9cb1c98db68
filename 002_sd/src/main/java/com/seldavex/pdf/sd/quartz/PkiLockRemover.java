/*
 * Quartz job that releases Pki PDF locks held too long. It loads the current lock map from
 * PkiPDFLockService and deletes each lock whose timestamp is at least the configured number of
 * milliseconds old.
 */
package com.seldavex.pdf.sd.quartz;

import com.seldavex.common.env.Config;
import com.seldavex.common.lang.Beans;
import com.seldavex.common.util.DateUtils;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.sign.PkiPDFLockService;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.quartz.JobExecutionContext;

/**
 * PkiPdf 문서 잠금상태에 대한 정리를 스케줄링한다.
 */
public class PkiLockRemover extends AncientQuartzJob {
    @Override
    public void exec(JobExecutionContext context) {
        String lockingDir = StreamdocsUtils.pkiLockingDirPath();
        // The threshold is in milliseconds and defaults to 60000. A non-numeric value makes
        // Long.parseLong throw, and the base class logs that failure.
        String lockingConfig = Config.getProperty("com.seldavex.sd.sign.pki.locking.expired", "60000");

        if (lockingDir == null || lockingConfig == null) {
            return;
        }

        Map<String, PkiPDFLockService.PKIPDFLockData> pdfLockMap = Beans.bean(PkiPDFLockService.class).createPkiPDFLockingMap();
        if (pdfLockMap == null || pdfLockMap.isEmpty()) return;

        Date dt = DateUtils.now();

        for (Iterator<String> iter = pdfLockMap.keySet().iterator(); iter.hasNext(); ) {
            String key = iter.next();
            PkiPDFLockService.PKIPDFLockData data = pdfLockMap.get(key);
            if (data == null) {
                // Iteration stops at the first key that has no lock data, so later keys are not
                // checked in this run.
                break;
            }

            // Example: a lock taken at 12:00:00 and checked at 12:01:30 gives 90000 ms, which
            // meets the default 60000, so the lock is deleted.
            long nGapMilliSec = dt.getTime() - data.getDt().getTime();
            if (nGapMilliSec >= Long.parseLong(lockingConfig)) {
                logger.debug("Auto UnLock PKIPDF - MilliSec={} streamdocsId={}", nGapMilliSec, key);
                Beans.bean(PkiPDFLockService.class).deleteLock(key);
            }
        }
    }
}
