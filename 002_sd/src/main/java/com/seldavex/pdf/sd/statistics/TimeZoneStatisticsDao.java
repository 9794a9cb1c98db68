/*
 * Runs Hibernate Criteria queries over the hourly per-resource counter rows.
 * fetchCurrentStatistics finds the row for the present hour and one resource. fetchSumByGroups
 * returns the counters summed per time group. The two sumCountByProperty methods total one counter
 * column, either over all rows or over one resource's rows. The repository is prototype-scoped,
 * and its public methods join an existing transaction or start a new one.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.pdf.sd.PdfResource;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Scope("prototype")
@Transactional(propagation = Propagation.REQUIRED)
public class TimeZoneStatisticsDao extends CommonDao<TimeZoneStatistics> {
	
	public TimeZoneStatistics fetchCurrentStatistics(PdfResource resource) {
		// A throwaway instance supplies the current year, month, day and hour. uniqueResult
		// returns null when that hour has no row for the resource.
		TimeZoneStatistics currentTime = new TimeZoneStatistics().currentTime();
		return (TimeZoneStatistics) currentSession().createCriteria(TimeZoneStatistics.class)
				.add(Restrictions.eq("year", currentTime.getYear()))
				.add(Restrictions.eq("month", currentTime.getMonth()))
				.add(Restrictions.eq("date", currentTime.getDate()))
				.add(Restrictions.eq("hour", currentTime.getHour()))
				.add(Restrictions.eq("resource", resource))
				.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<TimeZoneStatistics> fetchSumByGroups(Date startDate, Date endDate, 
			PdfResource resource, String[] groupBy) {
		Criteria criteria = currentSession().createCriteria(TimeZoneStatistics.class);
		criteria.add(Restrictions.between("timestamp", startDate, endDate));
		
		ProjectionList projectionList = Projections.projectionList();
		for(String groupByProperty : groupBy) {
			// Each group property is projected under its own name so that aliasToBean can set it
			// back. Rows are sorted ascending in array order, so year then month sorts by year
			// first and then by month.
			projectionList.add(Projections.groupProperty(groupByProperty).as(groupByProperty));
			criteria.addOrder(Order.asc(groupByProperty));
		}
		
		for(CountType count : CountType.values()) {
			// Sums the property named by each CountType's toString, under the same alias, so each
			// sum lands in the matching field of a new TimeZoneStatistics bean.
			projectionList.add(Projections.sum(count.toString()).as(count.toString()));
		}
		criteria.setProjection(projectionList);
		
		// When the resource is null, the sums cover all resources.
		if(resource != null) {
			criteria.add(Restrictions.eq("resource", resource));
		}
		criteria.setResultTransformer(Transformers.aliasToBean(TimeZoneStatistics.class));
		
		return criteria.list();
	}

	public long sumCountByProperty(String property) {
		Criteria criteria = currentSession().createCriteria(TimeZoneStatistics.class);
		criteria.setProjection(Projections.sum(property));
		
		return sumCountByCriteria(criteria);
	}

	public long sumCountByProperty(String property, PdfResource resource) {
		Criteria criteria = currentSession().createCriteria(TimeZoneStatistics.class);
		criteria.add(Restrictions.eq("resource", resource));
		criteria.setProjection(Projections.sum(property));
		
		return sumCountByCriteria(criteria);
	}
	
	private long sumCountByCriteria(Criteria criteria) {
		Object result = criteria.uniqueResult();
		// SUM over no matching rows yields null, which is returned here as 0.
		if(result != null) {
			return (Long) result;
		}
		
		return 0;
	}

}
