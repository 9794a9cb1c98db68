/*
 * Applies one usage event to a document inside a single transaction. Documents marked temporary or
 * deleted are skipped. Otherwise the document's current time-zone statistics bucket has the
 * matching counter raised and a usage-history entry is created. StatisticsService calls update
 * from its executor thread, so the transaction comes from this class's own @Transactional.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.doc.PdfResourceDao;
import com.seldavex.pdf.sd.history.DocumentUsageAction;
import com.seldavex.pdf.sd.history.DocumentUsageHistoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
class StatisticsUpdator {

    @Autowired
    private TimeZoneStatisticsDao timeZoneStatisticsDao;
    @Autowired
    private PdfResourceDao pdfResourceDao;
    @Autowired
    private DocumentUsageHistoryService historyService;

    @Transactional
    public void update(final long streamdocsId, CountType countType, final String ipAddress, final String userAgent) {

        final PdfResource resource = pdfResourceDao.fetchById(streamdocsId);
        // Temporary or deleted documents get neither a count nor a history entry.
        if (resource.isTemporary() || resource.isDeleted()) {
            return;
        }

        // The count goes up first, so if it throws, no history entry is written and the
        // transaction rolls back.
        updateTimeZoneStatistics(resource, countType);
        createHistory(streamdocsId, countType, ipAddress, userAgent);
    }

    private void createHistory(long streamdocsId, CountType countType,
            String ipAddress, String userAgent) {
        // Maps each of the three counters to the matching history action: OPEN_COUNT to OPEN,
        // DOWN_COUNT to DOWNLOAD, PRINT_COUNT to PRINT.
        DocumentUsageAction action = null;
        if (countType == CountType.OPEN_COUNT) {
            action = DocumentUsageAction.OPEN;
        } else if (countType == CountType.DOWN_COUNT) {
            action = DocumentUsageAction.DOWNLOAD;
        } else if (countType == CountType.PRINT_COUNT) {
            action = DocumentUsageAction.PRINT;
        }
        historyService.create(pdfResourceDao.fetchById(streamdocsId), action, ipAddress, userAgent);
    }

    private void updateTimeZoneStatistics(final PdfResource resource, CountType type) {
        // When no bucket exists yet for the current period, one is stamped with the current time,
        // linked to the document and persisted, and then counted like a fetched one within the
        // same transaction.
        TimeZoneStatistics entity = timeZoneStatisticsDao.fetchCurrentStatistics(resource);
        if (entity == null) {
            entity = new TimeZoneStatistics();
            entity.currentTime();
            entity.setPdfResource(resource);
            timeZoneStatisticsDao.persist(entity);
        }

        entity.increaseCount(type);
    }
}
