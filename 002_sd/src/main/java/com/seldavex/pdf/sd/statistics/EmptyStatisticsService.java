/*
 * A StatisticsService that does nothing: every override skips the DAOs and the executor and
 * returns null, zero, an empty array or an empty list.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.statistics.common.StatisticsPeriodUnit;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class EmptyStatisticsService extends StatisticsService {

    /**
     * Returns null instead of a Future, so a caller that waits on the result must check for null
     * first; the download and print counters below do the same.
     */
    @Override
    public Future<Boolean> increaseOpenCount(long streamdocsId, String address, String userAgent) {
        return null;
    }

    @Override
    public Future<Boolean> increaseDownloadCount(long streamdocsId, String address, String userAgent) {
        return null;
    }

    @Override
    public Future<Boolean> increasePrintCount(long streamdocsId, String address, String userAgent) {
        return null;
    }

    @Override
    protected String[] getPeriodAppliedGroupBy(StatisticsPeriodUnit unit) {
        return new String[0];
    }

    /**
     * No entity is built or saved, so callers get null instead of the recorded error.
     */
    @Override
    public ErrorStatistics saveError(String url, Throwable t) {
        return null;
    }

    /**
     * An empty list whatever the listing count or order type.
     */
    @Override
    public List<PdfResource> fetchTopRateDocuments(Integer listingCount, String type) {
        return Collections.emptyList();
    }

    @Override
    public long sumCountByProperty(String property) {
        return 0;
    }

    @Override
    public long sumCountByProperty(String property, PdfResource resource) {
        return 0;
    }
}
