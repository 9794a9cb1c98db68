/*
 * Finds every PDF resource flagged temporary and deletes those created more than the configured
 * expiration period ago. The expected count covers all temporary resources, including those that
 * are kept, so deletedCount can end below expectedCount.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.TimeShift;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.util.Date;
import java.util.List;

/**
 * 생성 후 설정된 기간이 지난 임시 리소스를 삭제한다.
 */
public class TemporaryResourceRemoveJob extends AbstractRemoveJob {

    public TemporaryResourceRemoveJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
        CommonDao<PdfResource> pdfDao = Beans.bean(CommonDao.class);
        List<PdfResource> temporaryTrueList = pdfDao.fetchListByProperty(PdfResource.class, "temporary", true);
        info.setCalculateProgress(true);
        info.setExpectedCount(temporaryTrueList.size());

        int deletedCount = 0;
        for (PdfResource pdf : temporaryTrueList) {
            // The expiration time is createdAt shifted later by the configured period. For
            // example, creation at 10:00 with a one-hour period expires at 11:00.
            Date expirationDate = TimeShift.create(pdf.getCreatedAt())
                    .period(StreamdocsSettings.tempResourceExpirationPeriod()).later().shift();

            // The comparison is strict, so a resource expiring at exactly this moment is kept
            // until the next run.
            if (new Date().after(expirationDate)) {
                // Exceptions here are not caught, so one failed delete ends the job with FAILURE
                // and leaves the remaining resources for a later run.
                Beans.bean(PdfResourceManager.class).deletePdfResource(pdf, false, false);
                deletedCount++;
                getLogger().debug("Deleted temporary resource : {}", pdf);
                info.setDeletedCount(deletedCount);
            }
        }

        getLogger().info("temporary resources: [{}].", deletedCount);
    }

}
