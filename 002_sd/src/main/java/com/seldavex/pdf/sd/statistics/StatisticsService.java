/*
 * Records document usage counts and request errors, and serves statistics queries. Open, download
 * and print events go to an executor and are applied by StatisticsUpdator off the calling thread,
 * each returning a Future. Errors become ErrorStatistics rows saved at once.
 * getPeriodAppliedGroupBy turns a period unit into grouping columns ordered coarse to fine.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.PdfResourceCriteria;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.doc.PdfResourceDao;
import com.seldavex.pdf.sd.statistics.common.StatisticsPeriodUnit;
import com.seldavex.process.core.ProcessException;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class StatisticsService {
    /**
     * Usage updates run on this executor rather than the caller's thread, so a slow update does
     * not hold up the request.
     */
    @Autowired
    @Qualifier("sdSerialExec")
    private AsyncTaskExecutor serialExecutor;

    @Autowired
    private StatisticsUpdator statisticsUpdator;

    @Autowired
    private TimeZoneStatisticsDao statisticsDao;

    @Autowired
    @Qualifier("commonDao")
    private CommonDao<ErrorStatistics> errorStatisticsDao;

    @Autowired
    private PdfResourceDao pdfResourceDao;

    public Future<Boolean> increaseOpenCount(final long streamdocsId, final String address, final String userAgent) {
        return update(streamdocsId, CountType.OPEN_COUNT, address, userAgent);
    }

    public Future<Boolean> increaseDownloadCount(final long streamdocsId, final String address, final String userAgent) {
        return update(streamdocsId, CountType.DOWN_COUNT, address, userAgent);
    }

    public Future<Boolean> increasePrintCount(final long streamdocsId, final String address, final String userAgent) {
        return update(streamdocsId, CountType.PRINT_COUNT, address, userAgent);
    }

    /**
     * The callable runs on the executor thread, outside the caller's transaction;
     * StatisticsUpdator.update opens its own. Its Future holds true once the update returns, and
     * an exception from the update comes out of Future.get wrapped in an ExecutionException.
     */
    private Future<Boolean> update(final long streamdocsId, final CountType countType, final String address, final String userAgent) {
        return serialExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                statisticsUpdator.update(streamdocsId, countType, address, userAgent);
                return true;
            }
        });
    }

    /**
     * Returns grouping columns from coarsest to finest, e.g. DAILY gives year, month, date, so that
     * rows ordered by them come in time order.
     */
    protected String[] getPeriodAppliedGroupBy(StatisticsPeriodUnit unit) {
        List<String> unitList = new LinkedList<>();
        // cases fall through so a finer unit also groups by every coarser field, put in front of it
        switch (unit) {
            // Trace for HOURLY: [hour], then [date, hour], then [month, date, hour], then [year,
            // month, date, hour].
            case HOURLY: {
                unitList.add("hour");
            }
            case DAILY: {
                unitList.add(0, "date");
            }
            case MONTHLY: {
                unitList.add(0, "month");

            }
            case YEARLY: {
                unitList.add(0, "year");
                break;
            }
        }
        // YEARLY yields just [year].
        return unitList.toArray(StreamdocsConstants.EMPTY_STRINGS);
    }

    /**
     * The throwable must not be null, since its message is read at once.
     */
    public ErrorStatistics saveError(String url, Throwable t) {
        ErrorStatistics entity = new ErrorStatistics();
        entity.setUrl(url)
                .setOccurredAt(new Date())
                .setOrigin(String.valueOf(StreamdocsSettings.sdServerName()))
                .setMessage(t.getMessage())
                .setId(IdHandler.getInstance().generateId());

        String id = StreamdocsUtils.extractFromUrl(url);
        // Only an id taken from the URL that reads as a long is stored; otherwise streamdocsId stays
        // null.
        if (NumberUtils.isCreatable(id) && id != null) {
            try {
                entity.setStreamdocsId(Long.valueOf(id));
            } catch (NumberFormatException e) {
                // a decimal, exponent or out-of-range number is no id
            }
        }
        // Process failures are reported by exit code, e.g. exit code 3 gives error code 3 and user
        // message PROCESS-3.
        if (t instanceof ProcessException) {
            ProcessException e = (ProcessException) t;
            entity.setErrorCode(e.getExitCode());
            entity.setUserMessage("PROCESS-" + e.getExitCode());
        } else {
            // Other exceptions keep their message for users when it is not empty, otherwise a
            // fixed fallback text; the error code is -1.
            entity.setUserMessage(Is.notEmpty(t.getMessage()) ? t.getMessage() : "알 수 없는 오류 입니다.");
            entity.setErrorCode(-1);
        }

        errorStatisticsDao.save(entity);
        return entity;
    }

    /**
     * Lists documents that are not deleted, with their statistics included, ordered by the
     * property named in type and capped at listingCount.
     */
    public List<PdfResource> fetchTopRateDocuments(Integer listingCount, String type) {
        PdfResourceCriteria criteria = new PdfResourceCriteria();

        criteria.setIncludeStatistics(true);
        criteria.setDeleted(false);
        criteria.setOrderBy(type);
        criteria.setListingCount(listingCount);

        return pdfResourceDao.getCriteriaForPagination(criteria).list();
    }

    /**
     * Sums the named counter over all documents; the overload below limits the sum to one
     * document.
     */
    public long sumCountByProperty(String property) {
        return statisticsDao.sumCountByProperty(property);
    }

    public long sumCountByProperty(String property, PdfResource resource) {
        return statisticsDao.sumCountByProperty(property, resource);
    }
}
