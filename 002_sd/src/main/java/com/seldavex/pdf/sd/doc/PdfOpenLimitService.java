/*
 * Creates, checks and reports per-resource open limits: a maximum open count and a lifespan in
 * milliseconds counted from the first open. isOpenRestrict reads the stored limit row and decides
 * whether an open is refused. When asked to count the open, it hands the count increment and the
 * first-open time to a serial executor, so the DAO updates run off the caller's thread.
 * getLimitInfo turns the same row into the remaining count and remaining time.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.IdHandler;
import com.seldavex.pdf.sd.PdfOpenLimitInfo;
import com.seldavex.pdf.sd.PdfResource;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class PdfOpenLimitService {

    @Autowired
    private PdfOpenLimitInfoDao limitInfoDao;

    @Autowired @Qualifier("sdSerialExec")
    private AsyncTaskExecutor serialExecutor;

    @Autowired private IdHandler idHandler;

    /**
     * Holds only the most recently queued update task; each submission overwrites it.
     */
    transient Future<?> updatingFuture;

    /**
     * A null or empty string becomes null, which the Long overload treats as no limit. A
     * non-numeric string throws NumberFormatException from Long.parseLong.
     */
    public void generatePdfOpenLimitInfo(PdfResource resource, String maxCount, String openedLifespan) {
        generatePdfOpenLimitInfo(resource,
            null != maxCount && !maxCount.isEmpty() ? Long.parseLong(maxCount) : null,
            null != openedLifespan && !openedLifespan.isEmpty() ? Long.parseLong(openedLifespan) : null);
    }

    public void generatePdfOpenLimitInfo(PdfResource resource, Long maxCount, Long openedLifespan) {
        // No row is stored when neither limit is given, so isOpenRestrict later finds nothing and
        // returns false.
        if (null == maxCount && null == openedLifespan) { return; }

        PdfOpenLimitInfo limitInfo = new PdfOpenLimitInfo();
        limitInfo.setId(idHandler.generateId());
        limitInfo.setMaxCount(maxCount);
        limitInfo.setOpenedLifespan(openedLifespan);
        limitInfo.setStreamdocsId(resource.getId());
        limitInfoDao.save(limitInfo);
    }

    public PdfOpenLimitInfo fetchByStreamdocsId(Long streamdocsId) {
        Map<String, Serializable> conditions = new HashMap<>();
        conditions.put("streamdocsId", streamdocsId);
        return limitInfoDao.fetchByProperties(PdfOpenLimitInfo.class, conditions);
    }

    public boolean isOpenRestrict(PdfResource resource) {
        return isOpenRestrict(resource, false);
    }

    /**
     * Returns true when a limit is already used up. Otherwise, if encount is true, it queues the
     * change that this open causes.
     */
    public boolean isOpenRestrict(PdfResource resource, boolean encount) {
        boolean isIncreaseOpenCount = false;
        PdfOpenLimitInfo openLimitInfo = fetchByStreamdocsId(resource.getId());
        if (openLimitInfo == null) { return false; }

        Long maxCount = openLimitInfo.getMaxCount();
        if (maxCount != null) {
            Long openCount = openLimitInfo.getOpenCount();
            // For example, maxCount 3 with openCount 3 refuses the open. With openCount 2 the open
            // is allowed and marked for an increment.
            if (maxCount <= openCount) { return true; }
            isIncreaseOpenCount = true;
        }

        Date initOpenedAt = null;
        Long openedLifespan = openLimitInfo.getOpenedLifespan();
        if (openedLifespan != null) {
            Date openedAt = openLimitInfo.getOpenedAt();
            // On the first open, now becomes the start time, so the lifespan check below passes
            // and that time is queued for storage.
            if (openedAt == null) {
                initOpenedAt = openedAt = new Date(); 
            }

            // Example: openedAt 1,000,000 ms and lifespan 60,000 ms refuse the open once the clock
            // passes 1,060,000 ms.
            if (System.currentTimeMillis() > openedAt.getTime() + openedLifespan) { return true; }
        }

        // Queues only when something must change. The decision uses the row read above, so the
        // stored count can lag while a queued task is pending.
        if (encount && (isIncreaseOpenCount || initOpenedAt != null)) {
            queueOpenLimitInfoUpdator(openLimitInfo.getId(), isIncreaseOpenCount, initOpenedAt);
        }

        return false;
    }

    /**
     * Failures are logged and not rethrown, so a failed update never changes the answer
     * isOpenRestrict has already returned.
     */
    private void queueOpenLimitInfoUpdator(final long id, final boolean isIncreaseOpenCount, final Date openedAt) {
        updatingFuture = serialExecutor.submit(new Runnable() {
            @Override public void run() {
                try {
                    updateOpenLimitInfo(id, isIncreaseOpenCount, openedAt);
                } catch (Exception e) {
                    LoggerFactory.getLogger(PdfOpenLimitService.class)
                        .warn("Failed to update PdfOpenLimit[id={}, isIncreaseOpenCount={}, openedAt={}]", id, isIncreaseOpenCount, openedAt, e);
                }
            }
        });
    }

    private void updateOpenLimitInfo(long id, boolean isIncreaseOpenCount, Date openedAt) {
        if (isIncreaseOpenCount) { limitInfoDao.updateOpenCount(id); }
        if (openedAt != null) { limitInfoDao.updateOpenedAt(id, openedAt); }
    }

	/**
	 * Returns null when the resource has no limit row. limitCount is maxCount minus openCount.
	 * limitTime is the remaining time in ms, floored at 0, and null before the first open.
	 * Example: if the expiry falls 5,000 ms after now, limitTime is 5000.
	 */
	public Map<String, Object> getLimitInfo(PdfResource fetched) {

		Map<String, Object> limitMap; 		
		PdfOpenLimitInfo limitInfo = limitInfoDao.findByResource(fetched.getId());

		if(limitInfo == null)
			return null;
		else{
			limitMap = new HashMap<String, Object>();
			
			if(limitInfo.getMaxCount() != null)
				limitMap.put("limitCount",limitInfo.getMaxCount()-limitInfo.getOpenCount());
			if(limitInfo.getOpenedLifespan() != null){
				Date openedAt = limitInfo.getOpenedAt(); 
				limitMap.put("limitTime",openedAt != null ? 
											Long.valueOf(
													Math.max((openedAt.getTime() + limitInfo.getOpenedLifespan()) -
																	System.currentTimeMillis(), 0))
												
											: null);
			}
		}
		
		return limitMap;
	}

	public void delete(PdfOpenLimitInfo pdfOpenLimitInfo) {
		limitInfoDao.delete(pdfOpenLimitInfo);
	}
}
