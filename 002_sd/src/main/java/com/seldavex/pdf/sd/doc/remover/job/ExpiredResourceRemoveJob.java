/*
 * Deletes PDF resources that are restricted from opening or that have expired. It counts the valid
 * resources once, fetches them page by page, deletes matching ones with a delete option read from
 * args, and stores false on resources whose deleted flag is null. The progress counts in
 * RemoveInfo are updated after each page.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.lang.Beans;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.doc.PdfOpenLimitService;
import com.seldavex.pdf.sd.doc.PdfResourceDao;
import com.seldavex.pdf.sd.doc.PdfResourceLifespanManager;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.util.List;

public class ExpiredResourceRemoveJob extends AbstractRemoveJob {

    public ExpiredResourceRemoveJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
        PdfResourceManager pdfResourceManager = Beans.bean(PdfResourceManager.class);
        PdfResourceDao dao = Beans.bean(PdfResourceDao.class);
        PdfResourceLifespanManager lifespanManager = Beans.bean(PdfResourceLifespanManager.class);
        PdfOpenLimitService openLimitService = Beans.bean(PdfOpenLimitService.class);
        int maxResult = StreamdocsSettings.maxResultPageOnPagination();

        long count = dao.getValidResourcesCount();
        getInfo().setCalculateProgress(true);
        getInfo().setExpectedCount(count);
        int deletedCount = 0;

        // The loop bound comes from the initial count. Rows stay in the fetched list unless they
        // are deleted, which is why the offset is shifted below.
        for (int i=0; i<count; i+=maxResult) {
            long extraCount = count - i;
            // The last page is shrunk to the remaining rows. For example, with count 250 and
            // maxResult 100, the pass at i=200 fetches 50.
            if (extraCount < maxResult) maxResult = (int) extraCount;
            // This subtracts the deletions made in earlier pages. For example, after 40 deletions
            // in the first page of 100, the next fetch starts at 60.
            int firstResult = i - deletedCount;

            List<PdfResource> pdfs = dao.fetchValidResources(firstResult, maxResult);

            for (PdfResource pdf : pdfs) {
                if (openLimitService.isOpenRestrict(pdf) || lifespanManager.isExpiredPdfResource(pdf)) {
                    // Unlike the deleted-resource job, this delete is not wrapped in a try, so one
                    // failure ends the job with FAILURE.
                    pdfResourceManager.deletePdfResource(pdf, false, parseDeleteOption(args == null ? null : args.get("deleteOption")));
                    getLogger().debug("Delete resource : {}", pdf);
                    deletedCount++;
                } else if (pdf.getDeleted() == null) {
                    pdf.setDeleted(false);
                    dao.update(pdf);
                }
            }

            getInfo().setDeletedCount(deletedCount);

        }

        getLogger().info("expired resources: [{} / {}].", deletedCount, count);
    }

    /**
     * null gives false; any other value is read through toString, so "true" in any letter case
     * gives true and everything else gives false.
     */
    private boolean parseDeleteOption(Object deleteOption) {
        return deleteOption == null ? false : Boolean.parseBoolean(deleteOption.toString());
    }

}
