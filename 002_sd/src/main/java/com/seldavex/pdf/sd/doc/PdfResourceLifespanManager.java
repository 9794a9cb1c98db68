/*
 * Computes when a resource expires and how many whole days remain. getRemainingDay prefers an
 * explicit expiredAt. getExpiredDate and both expiry checks always add the lifespan period to a
 * reference date, chosen by a setting: updatedAt, lastAccessedAt, or createdAt otherwise.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.util.TimeShift;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class PdfResourceLifespanManager {

    public void assurePdfResourceLifespan(PdfResource resource) {
        if(resource.getExpiredAt() == null) {
            return;
        }

        // Rewrites lifespan as the remaining whole days with a d suffix; for example, 2.5 days
        // left gives 2d.
        resource.setLifespan(getRemainingDay(resource) + "d");
    }

    /**
     * Floors at 0 once the expiry has passed. Integer division truncates, so 36 hours left gives
     * 1.
     */
    public long getRemainingDay(PdfResource resource) {

        Date expiredDate = resource.getExpiredAt();

        if (expiredDate == null) {
            expiredDate = getExpiredDate(resource);
        }

        // remaining milliseconds converted to whole days
        return Math.max(0, expiredDate.getTime() - System.currentTimeMillis()) / 86400000L;
    }

    public Date getExpiredDate(PdfResource resource) {

        String referencePoint = StreamdocsSettings.resourceExpirationReferencePoint();

        Date referenceDate = null;

        if ("UpdatedAt".equals(referencePoint)) {

            referenceDate = resource.getUpdatedAt();

        } else if ("LastAccessedAt".equals(referencePoint)) {

            referenceDate = resource.getLastAccessedAt();

        } else {

            referenceDate = resource.getCreatedAt();
        }

        // Shifts a copy so the entity's own date object is not passed to TimeShift. A null
        // reference date, such as a resource never accessed, throws here.
        return TimeShift.create((Date) referenceDate.clone()).period(resource.getLifespan()).later().shift();
    }

    public boolean isExpiredPdfResource(PdfResource resource) {
        return isOlderThan(resource, new Date());
    }

    /**
     * A null comparison counts as expired. The test is strictly before, so an expiry exactly at
     * the comparison time does not count as older.
     */
    public boolean isOlderThan(PdfResource resource, Date comparison) {
        return comparison == null || getExpiredDate(resource).getTime() < comparison.getTime();
    }

}
