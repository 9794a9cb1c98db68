/*
 * Mutable record of one removal job: its type, who asked for it, its lifecycle status and its
 * progress counts. The job updates these fields while it runs, and other threads read them through
 * the dispatcher's map.
 */
package com.seldavex.pdf.sd.doc.remover;

import com.seldavex.common.util.IdHandler;

import static com.seldavex.pdf.sd.doc.remover.RemoveStatus.AWAITING;

public class RemoveInfo {

    /**
     * A fresh id is drawn for every instance when it is constructed.
     */
    private Long id = IdHandler.getInstance().generateId();
    private RemoveType type;
    /**
     * Every job starts as AWAITING; the job moves it on to PROGRESSING and then to SUCCESS or
     * FAILURE.
     */
    private RemoveStatus status = AWAITING;
    private RemoveRequester requester;
    /**
     * Set to true only by jobs that fill in expectedCount and deletedCount, which tells readers
     * whether the two counts are meaningful.
     */
    private boolean calculateProgress = false;
    /**
     * Stays 0 until a job sets its total, so a progress ratio read before then has nothing to
     * divide by.
     */
    private long expectedCount = 0;
    private long deletedCount = 0;

    public RemoveInfo(RemoveType type, RemoveRequester requester) {
        this.type = type;
        this.requester = requester;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public RemoveType getType() {
        return type;
    }

    public void setType(RemoveType type) {
        this.type = type;
    }

    public RemoveStatus getRemoveStatus() {
        return status;
    }

    public void setRemoveStatus(RemoveStatus status) {
        this.status = status;
    }

    public RemoveRequester getRequester() {
        return requester;
    }

    public void setRequester(RemoveRequester requester) {
        this.requester = requester;
    }

    public void setCalculateProgress(boolean calculateProgress) {
        this.calculateProgress = calculateProgress;
    }

    public boolean isCalculateProgress() {
        return calculateProgress;
    }

    public long getExpectedCount() {
        return expectedCount;
    }

    public void setExpectedCount(long expectedCount) {
        this.expectedCount = expectedCount;
    }

    public long getDeletedCount() {
        return deletedCount;
    }

    public void setDeletedCount(long deletedCount) {
        this.deletedCount = deletedCount;
    }
}
