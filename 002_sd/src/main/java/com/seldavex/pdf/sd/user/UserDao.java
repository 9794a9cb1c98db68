/*
 * Builds paged Hibernate Criteria queries for User entities through hooks called by PaginationDao.
 * These hooks set the entity class, use createdAt as the range property, add type and text
 * filters, apply ordering, and supply a row-count query.
 */
package com.seldavex.pdf.sd.user;

import com.seldavex.common.entity.UserTypes;
import com.seldavex.common.util.Is;
import com.seldavex.pdf.sd.common.PaginationDao;

import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserDao extends PaginationDao<User, UserCriteria> {

  @Override
  public Class<User> entityClass() {
    return User.class;
  }

  @Override
  public String propertyNameForRange() {
    return "createdAt";
  }

  @Override
  protected Criteria getSearchCriteria(UserCriteria givenCriteria) {
    return super.getSearchCriteria(givenCriteria);
  }

  @Override
  protected void setUserCondition(UserCriteria givenCriteria, Criteria criteria) {
    final String search = givenCriteria.getSearch();
    final UserTypes type = givenCriteria.getType();

    if (null != type) {
      // A type filter requires an exact match on the type property.
      criteria.add(Restrictions.eq("type", type));
    }

    // A non-empty search adds an OR of substring matches, so "ann" matches a user whose name or
    // email contains "ann" anywhere.
    if (null != search && !search.isEmpty()) {
      final Disjunction or = Restrictions.or();
      or.add(Restrictions.like("name", search, MatchMode.ANYWHERE));
      or.add(Restrictions.like("email", search, MatchMode.ANYWHERE));
      criteria.add(or);
    }
  }

  @Override
  protected void setOrder(UserCriteria givenCriteria, Criteria criteria) {
    final String orderBy = givenCriteria.getOrderBy();

    // Empty orderBy adds no order, so the database's default row order is used.
    if (Is.notEmpty(orderBy)) {
      Order order = givenCriteria.getAscending()
          ? Order.asc(orderBy)
          : Order.desc(orderBy);
      criteria.addOrder(order);
    }
  }

  @Override
  protected Criteria getCriteriaForTotalCountMatching(UserCriteria givenCriteria) {
    Criteria criteria = getSearchCriteria(givenCriteria);
    // Counting reuses the search criteria with a rowCount projection, so the total applies the
    // same filters as the page query.
    criteria.setProjection(Projections.rowCount());
    return criteria;
  }
}
