/*
 * Queries stored PDF resources for paged listing and for batch scans of valid resources. The
 * overridden PaginationDao hooks work as follows: getSearchCriteria limits non-admin users to
 * their own resources, setUserCondition joins the owner, drops temporary rows, applies the deleted
 * and text filters and installs a grouped projection, and setOrder adds optional sorting. The
 * projection groups by owner name and a fixed set of resource columns, can add summed statistics,
 * and maps each row back into a PdfResource bean by alias. The valid-resource methods skip
 * temporary and deleted rows and apply no user filter.
 */
package com.seldavex.pdf.sd.doc;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.PdfResourceCriteria;
import com.seldavex.pdf.sd.common.PaginationDao;
import com.seldavex.pdf.sd.core.lang.StreamDocsAuthentication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Repository;

@Repository
public class PdfResourceDao extends PaginationDao<PdfResource, PdfResourceCriteria> {

    @Override public Class<PdfResource> entityClass() {
        return PdfResource.class;
    }

    @Override public String propertyNameForRange() {
        return "createdAt";
    }

    /**
     * Each name is both a grouped property and the alias that AliasToBeanResultTransformer maps
     * onto a PdfResource property, so any column added here needs a matching bean property. The
     * set's iteration order is unspecified, which does no harm because mapping goes by alias.
     */
    private static final HashSet<String> projectionAlias = new HashSet<>(Arrays.asList(
        "id",
        "createdAt",
        "updatedAt",
        "lastAccessedAt",
        "givenName",
        "lifespan",
        "fileName",
        "parentDirPath",
        "description",
        "docName",
        "deleted",
        "crypted"
        ));

    public PdfResource fetchById(long id) {
        return fetchById(PdfResource.class, id);
    }

    /**
     * Only a StreamDocsAuthentication whose user is not ADMIN adds the owner filter. Admins, other
     * authentication types and a missing authentication see every resource.
     */
    @Override protected Criteria getSearchCriteria(PdfResourceCriteria givenCriteria) {
        Criteria criteria = super.getSearchCriteria(givenCriteria);

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if(authentication instanceof StreamDocsAuthentication && ((StreamDocsAuthentication)authentication).getUser().getType() != UserTypes.ADMIN) {
            criteria.add(Restrictions.eq("owner", ((StreamDocsAuthentication)authentication).getUser()));
        }

        return criteria;
    }

    /**
     * Reuses the search criteria but replaces the projection with a distinct id count. Without the
     * distinct count, the statistics join would multiply rows and inflate the total.
     */
    @Override protected Criteria getCriteriaForTotalCountMatching(PdfResourceCriteria givenCriteria) {
        Criteria criteria = getSearchCriteria(givenCriteria);
        criteria.setProjection(Projections.countDistinct("id"));
        return criteria;
    }

    @Override protected void setUserCondition(PdfResourceCriteria givenCriteria, Criteria criteria) { 
        // The LEFT join keeps resources that have no owner. The alias lets the filters and
        // projection refer to owner.name.
        criteria.createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("temporary", false));

        setProjection(givenCriteria, criteria);

        // A null flag leaves deleted rows unfiltered. The false branch also accepts rows whose
        // deleted column is null.
        Boolean deleted = givenCriteria.getDeleted();
        if (Is.notEmpty(deleted)) {
            if (deleted) { //delete 된 것만
                criteria.add(Restrictions.eq("deleted", true));
            } else { //delete 되지 않은 것만
                criteria.add(Restrictions.or(
                    Restrictions.eq("deleted", false),
                    Restrictions.isNull("deleted"))
                        );
            }
        }
        // Matches the term anywhere in the document name or the owner's name; for example, rep
        // matches report.pdf.
        String search = givenCriteria.getSearch();
        if (Is.notEmpty(search)) {
            criteria.add(Restrictions.or(
                        Restrictions.like("docName", search, MatchMode.ANYWHERE),
                        Restrictions.like("owner.name", search, MatchMode.ANYWHERE)));
        }
    }

    /**
     * Sums may be added, so every other selected column must be grouped. Grouping by id also
     * yields one row per resource despite the statistics join.
     */
    private void setProjection(PdfResourceCriteria givenCriteria, Criteria criteria) {

        ProjectionList projectionList = Projections.projectionList();
        // The owner's name reaches the bean as userName.
        projectionList.add(Projections.groupProperty("owner.name"), "userName");

        if (givenCriteria.isIncludeStatistics()) {
            // The LEFT join keeps resources that have no statistics rows yet; their sums are null.
            criteria.createAlias("statistics", "statistics", JoinType.LEFT_OUTER_JOIN);
            projectionList.add(Projections.sum("statistics.openCount"), "openCount")
                          .add(Projections.sum("statistics.downCount"), "downCount")
                          .add(Projections.sum("statistics.printCount"), "printCount");
        }

        for (String alias : projectionAlias) {
            projectionList.add(Projections.groupProperty(alias), alias);
        }

        criteria.setProjection(projectionList);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(PdfResource.class));
    }

    /**
     * Adds no order when orderBy is null. The property name is passed straight to Order, and the
     * direction comes from getAscending.
     */
    @Override protected void setOrder(PdfResourceCriteria givenCriteria, Criteria criteria) {
        String orderBy = givenCriteria.getOrderBy();
		if(orderBy == null) return;
		
		Order order = givenCriteria.getAscending() ? Order.asc(orderBy) : Order.desc(orderBy);
		criteria.addOrder(order);
    }

    public long getValidResourcesCount() {
        Criteria criteria = getValidResourceCriteria();
        criteria.setProjection(Projections.rowCount());

        Object ret = criteria.uniqueResult();
        // Accepts rowCount as either an Integer or a Long and widens it to long.
        return ret instanceof Integer ? (long) (int) ret : (long) ret;
    }

    /**
     * No ordering is applied, so page contents follow the database's row order.
     */
    public List<PdfResource> fetchValidResources(int firstResult, int maxResult) {
        return getValidResourceCriteria(firstResult, maxResult).list();
    }

    /**
     * Plain entity criteria with no owner filter and no projection. It keeps non-temporary rows
     * whose deleted flag is false or null.
     */
    private Criteria getValidResourceCriteria() {
        Criteria criteria = super.currentSession().createCriteria(entityClass());
        criteria.add(Restrictions.eq("temporary", false));
        criteria.add(Restrictions.or(
            Restrictions.eq("deleted", false),
            Restrictions.isNull("deleted"))
        );
        return criteria;
    }

    private Criteria getValidResourceCriteria(int firstResult, int maxResult) {
        Criteria criteria = getValidResourceCriteria();
        criteria.setFirstResult(firstResult);
        criteria.setMaxResults(maxResult);
        return criteria;
    }
}
