/*
 * Base for Hibernate DAOs that run paged searches driven by a CommonCriteria subclass. search
 * builds a filtered Criteria: a date range on the subclass-named property plus the subclass's own
 * conditions. It then applies the subclass ordering and a page window, and pairs the rows with
 * page metadata from a separate count query. Subclasses supply the entity class, range property,
 * count criteria, extra conditions and ordering.
 */
package com.seldavex.pdf.sd.common;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.Is;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public abstract class PaginationDao<T, C extends CommonCriteria<C>> extends CommonDao<T> {

    // abstract

    public abstract Class<T> entityClass();

    public abstract String propertyNameForRange();

    protected Criteria getCriteria() {
        return currentSession().createCriteria(entityClass());
    }

    // ** Transactional method for search

    @Transactional
    public Map<String, Object> search(C givenCriteria) {

        // Both queries run inside the one transaction; callers read the rows under the key
        // resources and the metadata under pageInfo.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("resources", getCriteriaForPagination(givenCriteria).list());
        map.put("pageInfo", getPageInfo(givenCriteria));

        return map;

    }

    // ** Pagination

    public Map<String, Object> getPageInfo(C givenCriteria) {

        Map<String, Object> map = new HashMap<String, Object>();

        long totalCount = getTotalCount(givenCriteria);
        long listingCount = givenCriteria.getListingCount();

        map.put("totalCount", totalCount);
        map.put("listingCount", givenCriteria.getListingCount());
        map.put("pageIndex", givenCriteria.pageIndex);
        map.put("totalPage", getTotalPage(totalCount, listingCount));

        return map;

    }

    public long getTotalPage(Long totalCount, Long listingCount) {
        // This is ceiling division: 25 rows at 10 per page gives 2 with remainder 5, so 3 pages. A
        // listingCount of zero makes the division throw ArithmeticException.
        long totalPage = totalCount / listingCount;
        if (totalCount % listingCount > 0) {
            totalPage++;
        }
        return totalPage;
    }

    public Long getTotalCount(C givenCriteria) {
        // The count criteria must project a single Long, or this cast fails.
        return (Long) getCriteriaForTotalCountMatching(givenCriteria)
                .uniqueResult();
    }

    /**
     * Must apply the same filters as the search, or totalCount and totalPage will not agree with
     * the listed rows.
     */
    protected abstract Criteria getCriteriaForTotalCountMatching(C givenCriteria);

    public Criteria getCriteriaForPagination(C givenCriteria) {

        Criteria resourceCriteria = getSearchCriteria(givenCriteria);

        setOrder(givenCriteria, resourceCriteria);

        int listingCount = givenCriteria.getListingCount();
        // Page index 2 with listingCount 10 gives firstResult 20, so rows 20 through 29 are
        // returned.
        int firstResult = givenCriteria.getPageIndex() * listingCount;

        resourceCriteria.setFirstResult(firstResult);
        resourceCriteria.setMaxResults(listingCount);

        return resourceCriteria;

    }

    // ** Search

    protected Criteria getSearchCriteria(C givenCriteria) {

        // Each getFrom or getTo call reparses its string, so every bound present is parsed twice
        // here.
        Criteria criteria = getCriteria();

        // date strings are already parsed into Date format.
        if (Is.notEmpty(givenCriteria.getFrom())) {
            // range property >= givenCriteria.from
            criteria.add(Restrictions.ge(propertyNameForRange(), givenCriteria.getFrom()));
        }

        if (Is.notEmpty(givenCriteria.getTo())) {
            // getTo = givenCriteria.to 23:59:59.999 (end of the given day).
            // range property <= givenCriteria.to
            criteria.add(Restrictions.le(propertyNameForRange(), givenCriteria.getTo()));
        }

        // next restrictions depends to implementation class

        setUserCondition(givenCriteria, criteria);

        return criteria;

    }

    /**
     * Hook where subclasses add their own restrictions after the date bounds are applied.
     */
    protected abstract void setUserCondition(C givenCriteria, Criteria criteria);

    // ** ordering

    protected abstract void setOrder(C givenCriteria, Criteria resourceCriteria);

}
