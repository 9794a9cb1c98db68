/*
 * Holds the search criteria shared by paged queries: a date range kept as yyyy.MM.dd strings, a
 * page index and size, and an ordering. The type parameter is the concrete subclass, so the fluent
 * setters return that subclass and a chain keeps its own methods. Dates are parsed only when read,
 * so a malformed string raises StreamDocsException from getFrom or getTo, not from the setter.
 */
package com.seldavex.pdf.sd.common;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonCriteria<T extends CommonCriteria<T>> {

    public static Date parseDateFrom(String from) {

        if (from == null) {
            return null;
        }

        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // The result is midnight at the start of the given day in the default time zone.
            return new SimpleDateFormat("yyyy.MM.dd").parse(from);
        } catch (ParseException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e)
                    .message("Failed to parse the given criteria.")
                    .snapshot("from", from);
        }

    }

    public static Date parseDateTo(String to) {

        if (to == null) {
            return null;
        }

        try {
            Date date = new SimpleDateFormat("yyyy.MM.dd").parse(to);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Adding one day and then subtracting one millisecond turns midnight of the given day
            // into 23:59:59.999 of that same day, so an inclusive upper bound covers the whole
            // day.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.MILLISECOND, -1);

            return calendar.getTime();
        } catch (ParseException e) {
            throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT, e)
                    .message("Failed to parse the given criteria.")
                    .snapshot("to", to);
        }

    }

    protected String from = null;
    protected String to = null;

    //pagination
    protected Integer pageIndex = 0;
    /**
     * The defaults are the first page (index zero) and a listing count of -1; PaginationDao uses
     * this value as both the page size and the page-count divisor.
     */
    protected Integer listingCount = -1;

    //ordering
    protected String orderBy = null;
    protected Boolean ascending = false;

    public Date getFrom() {
        return parseDateFrom(from);
    }

    /**
     * The unchecked cast holds only when a subclass declares itself as T, as in class X extends
     * CommonCriteria<X>.
     */
    protected T self() {
        return (T) this;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public T from(String from) {
        this.setFrom(from);
        return this.self();
    }

    public Date getTo() {
        return parseDateTo(to);
    }

    public T to(String to) {
        this.setTo(to);
        return this.self();
    }

    public void setTo(String to) {
        this.to = to;
    }

    public T pageIndex(Integer pageIndex) {
        this.setPageIndex(pageIndex);
        return this.self();
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public T listingCount(Integer listingCount) {
        this.setListingCount(listingCount);
        return this.self();
    }

    public Integer getListingCount() {
        return listingCount;
    }

    public void setListingCount(Integer listingCount) {
        this.listingCount = listingCount;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Boolean getAscending() {
        return ascending;
    }

    public void setAscending(Boolean ascending) {
        this.ascending = ascending;
    }

}
