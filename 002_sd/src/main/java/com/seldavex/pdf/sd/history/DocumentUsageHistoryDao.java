/*
 * Builds Hibernate criteria queries over usage history records for the pagination base DAO. This
 * class fills the hooks that base calls: the user filters, the ordering and the count query. It
 * names createdAt as the range property, which the service also orders by.
 */
package com.seldavex.pdf.sd.history;

import com.seldavex.pdf.sd.common.PaginationDao;

import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class DocumentUsageHistoryDao extends PaginationDao<DocumentUsageHistory, DocumentUsageHistoryCriteria> {
	
    @Override
    public Class<DocumentUsageHistory> entityClass() {
        return DocumentUsageHistory.class;
    }

    @Override
    public String propertyNameForRange() {
        return "createdAt";
    }

    @Override
    protected Criteria getSearchCriteria(DocumentUsageHistoryCriteria givenCriteria) {
        return super.getSearchCriteria(givenCriteria);
    }

    @Override
    protected Criteria getCriteriaForTotalCountMatching(DocumentUsageHistoryCriteria givenCriteria) {
        Criteria criteria = getSearchCriteria(givenCriteria);
        // The count uses the same filters as the search, projected to a row count.
        criteria.setProjection(Projections.rowCount());
        return criteria;
    }
    @Override
    protected void setUserCondition(DocumentUsageHistoryCriteria givenCriteria, Criteria criteria) {
    	String search = givenCriteria.getSearch();
        if (null != search && !search.isEmpty()) {
        	// The term is matched as a substring of either name; with term "rep" and actions OPEN,
        	// PRINT the query gets (docName like %rep% or userName like %rep%) and (action = OPEN
        	// or action = PRINT).
        	criteria.add(Restrictions.or(
   				Restrictions.like("docName", search, MatchMode.ANYWHERE),
   				Restrictions.like("userName", search, MatchMode.ANYWHERE) 				
			));
        }
        
        DocumentUsageAction[] actions = givenCriteria.getActions();
        if (null != actions && actions.length > 0) {
        	Disjunction or = Restrictions.or();
        	for (DocumentUsageAction action : givenCriteria.getActions()) {
        		or.add(Restrictions.eq("action", action));
        	}
        	criteria.add(or);
        }
    }
    
    @Override
    protected void setOrder(DocumentUsageHistoryCriteria givenCriteria, Criteria criteria) {
        String orderBy = givenCriteria.getOrderBy();
        if (null != orderBy && !orderBy.isEmpty()) {
            // orderBy is used as the property name exactly as given; null or empty adds no order.
            criteria.addOrder(givenCriteria.getAscending() ? Order.asc(orderBy) : Order.desc(orderBy));
        }
    }

}
