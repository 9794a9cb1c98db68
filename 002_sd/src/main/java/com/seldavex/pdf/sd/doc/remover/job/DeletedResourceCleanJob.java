/*
 * Permanently removes PDF resources that are marked deleted and are older than a cutoff. It reads
 * the cutoff from args, counts the marked rows once, and then pages through them in steps of the
 * configured page size. It deletes the ones the lifespan manager reports as older than the cutoff
 * and updates the progress counts after each page.
 */
package com.seldavex.pdf.sd.doc.remover.job;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.util.TimeShift;
import com.seldavex.common.util.collection.Plural;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.doc.PdfResourceDao;
import com.seldavex.pdf.sd.doc.PdfResourceLifespanManager;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.doc.remover.RemoveInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DeletedResourceCleanJob extends AbstractRemoveJob {

    public DeletedResourceCleanJob(RemoveInfo info) {
        super(info);
    }

    @Override
    public void execute() {
        PdfResourceLifespanManager lifespanManager = Beans.bean(PdfResourceLifespanManager.class);
        PdfResourceDao dao = Beans.bean(PdfResourceDao.class);
        final int maxResult = StreamdocsSettings.maxResultPageOnPagination();

        // The cutoff stays null when args is null or has neither key. If both keys are present,
        // timestamp takes precedence over lifespan.
        Date oldEnough = null;
        if (args != null) {
            if (args.containsKey("timestamp")) {
                String timestamp = (String) args.get("timestamp");
                // The timestamp is expected as a String of epoch milliseconds; a non-numeric value
                // throws and ends the job with FAILURE.
                oldEnough = new Date(Long.parseLong(timestamp));
            } else if (args.containsKey("lifespan")) {
                String lifespan = (String) args.get("lifespan");
                oldEnough = TimeShift.create().period(lifespan).ago().shift();
            }
        }

        Map<String, Serializable> condition = Plural.asMap("deleted", true);
        PdfResourceManager pdfResourceManager = Beans.bean(PdfResourceManager.class);
        // Rows that are newly marked while the job runs are not covered, because the number of
        // passes comes from this single count.
        long count = dao.count(PdfResource.class, condition);
        long initialCount = count;

        int deletedCount = 0;
        getInfo().setCalculateProgress(true);
        getInfo().setExpectedCount(initialCount);
        // The number of passes is fixed by the first count. Deleted rows are gone from the list, so
        // each pass starts after the rows kept so far. For example, count 250 with maxResult 100
        // gives 3 passes.
        for (int i=0; i<count; i+=maxResult) {
            // The offset is reduced by the rows already removed. For example, if 30 rows were
            // deleted in the first pass of 100, the second pass starts at 100 - 30 = 70.
            List<PdfResource> pdfs = dao.fetchListWithPagination(PdfResource.class, i - deletedCount, maxResult, condition);

            for (PdfResource pdf : pdfs) {
                if (lifespanManager.isOlderThan(pdf, oldEnough)) {
                    try {
                        // A failed delete is logged at debug level and not counted, so that row
                        // remains in the list and later offsets still allow for it.
                        pdfResourceManager.deletePdfResource(pdf, false, true);
                        getLogger().debug("Deleted expired deletion marked resource : {}", pdf);
                        deletedCount++;
                    } catch (Exception e) {
                        getLogger().debug("Could not delete resource files", e);
                    }
                }
            }

            // The progress count is updated once per page rather than once per resource.
            getInfo().setDeletedCount(deletedCount);
        }
        getLogger().info("Deleted deletion marked resources. Deleted count [{}] resources. overall count = [{}]", deletedCount, initialCount);
    }

}
