/*
 * Reads hourly system usage rows through Hibernate Criteria. fetchCurrentStatistics finds the row
 * for the present hour by matching year, month, date and hour. fetchAvgByGroups averages the three
 * usage columns over a timestamp range, grouped by the given period columns, and returns the
 * results as SystemUsageStatistics objects.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.common.spring.orm.CommonDao;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.springframework.stereotype.Repository;

@Repository
public class SystemUsageStatisticsDao extends CommonDao<SystemUsageStatistics> {
    public SystemUsageStatistics fetchCurrentStatistics() {
        Criteria criteria = currentSession().createCriteria(SystemUsageStatistics.class);
        // A throwaway instance stamped with the current time supplies the year, month, date and
        // hour to match; it is never saved.
        SystemUsageStatistics currentTime = new SystemUsageStatistics().currentTime();
        criteria.add(Restrictions.eq("year", currentTime.getYear()));
        criteria.add(Restrictions.eq("month", currentTime.getMonth()));
        criteria.add(Restrictions.eq("date", currentTime.getDate()));
        criteria.add(Restrictions.eq("hour", currentTime.getHour()));

        // Returns null when this hour has no row yet; the table's unique constraint allows at most
        // one match.
        return (SystemUsageStatistics) criteria.uniqueResult();
    }

    /**
     * The group-by names must be property names, and their order sets the sort order;
     * coarse-to-fine, as getPeriodAppliedGroupBy gives, returns rows in time order.
     */
    public List<SystemUsageStatistics> fetchAvgByGroups(Date startDate, Date endDate, String[] periodAppliedGroupBy) {
        final Criteria criteria = currentSession().createCriteria(SystemUsageStatistics.class);
        // between includes both ends, so rows stamped exactly at startDate or endDate are counted.
        criteria.add(Restrictions.between("timestamp", startDate, endDate));
        ProjectionList projectionList = Projections.projectionList();
        for (String period : periodAppliedGroupBy) {
            // Each group column is aliased to its own name so aliasToBean can set that property on
            // the result object.
            projectionList.add(Projections.groupProperty(period), period);
            criteria.addOrder(Order.asc(period));
        }
        projectionList.add(Projections.avg("cpuUsage"), "cpuUsage");
        projectionList.add(Projections.avg("ramUsage"), "ramUsage");
        projectionList.add(Projections.avg("storageUsage"), "storageUsage");
        criteria.setProjection(projectionList);
        // Result objects hold only the grouped time fields and the three averages; the id and
        // measuredCount are left at their defaults.
        criteria.setResultTransformer(Transformers.aliasToBean(SystemUsageStatistics.class));
        return criteria.list();
    }
}
