// Stand-in for the maker's common library: the Hibernate DAO the repositories extend.
package com.seldavex.common.spring.orm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generic Hibernate DAO over the current session. Every public method runs in a transaction
 * (REQUIRED), joining the caller's one when present. Map conditions are ANDed; a null value means
 * IS NULL.
 */
@Transactional
@SuppressWarnings("unchecked")
public class CommonDao<T> {

	@Autowired
	private SessionFactory sessionFactory;

	public Session currentSession() {
		return sessionFactory.getCurrentSession();
	}

	public void save(T entity) {
		currentSession().save(entity);
	}

	public void update(T entity) {
		try {
			currentSession().update(entity);
		} catch (NonUniqueObjectException e) {
			// the session already holds this row as another object (a detached copy came in): copy onto it
			currentSession().merge(entity);
		}
	}

	public void delete(T entity) {
		currentSession().delete(entity);
	}

	public void persist(T entity) {
		currentSession().persist(entity);
	}

	public T fetchById(Class<T> type, Serializable id) {
		return (T) currentSession().get(type, id);
	}

	public List<T> fetchAll(Class<T> type) {
		return currentSession().createCriteria(type).list();
	}

	public List<T> fetchListByProperty(Class<T> type, String property, Object value) {
		return currentSession().createCriteria(type).add(Restrictions.eqOrIsNull(property, value)).list();
	}

	public T fetchUniqueResultByProperty(Class<T> type, String property, Object value) {
		return (T) currentSession().createCriteria(type).add(Restrictions.eqOrIsNull(property, value)).uniqueResult();
	}

	public T fetchByProperties(Class<T> type, Map<String, Serializable> properties) {
		return (T) criteria(type, properties).uniqueResult();
	}

	public List<T> fetchListByProperties(Class<T> type, Map<String, Serializable> properties) {
		return criteria(type, properties).list();
	}

	public List<T> fetchOrderedList(Class<T> type, Map<String, Serializable> properties, String orderProperty, boolean ascending) {
		return criteria(type, properties).addOrder(ascending ? Order.asc(orderProperty) : Order.desc(orderProperty)).list();
	}

	public List<T> fetchListWithPagination(Class<T> type, int firstResult, int maxResults, Map<String, Serializable> properties) {
		return criteria(type, properties).setFirstResult(firstResult).setMaxResults(maxResults).list();
	}

	public long count(Class<T> type, Map<String, Serializable> properties) {
		return ((Number) criteria(type, properties).setProjection(Projections.rowCount()).uniqueResult()).longValue();
	}

	public boolean exists(Class<T> type, Serializable id) {
		Number found = (Number) currentSession().createCriteria(type).add(Restrictions.idEq(id))
				.setProjection(Projections.rowCount()).uniqueResult();
		return found.longValue() > 0;
	}

	/**
	 * Bulk HQL delete; values are bound as parameters, an entity value compares by its id.
	 */
	public int deleteByProperties(Class<T> type, Map<String, Serializable> properties) {
		StringBuilder hql = new StringBuilder("delete from ").append(type.getName());
		int i = 0;
		for (Map.Entry<String, Serializable> e : properties.entrySet()) {
			hql.append(i == 0 ? " where " : " and ").append(e.getKey())
				.append(null == e.getValue() ? " is null" : " = :p" + i);
			i++;
		}
		Query query = currentSession().createQuery(hql.toString());
		i = 0;
		for (Serializable value : properties.values()) {
			if (null != value) query.setParameter("p" + i, value);
			i++;
		}
		return query.executeUpdate();
	}

	private Criteria criteria(Class<T> type, Map<String, Serializable> properties) {
		Criteria criteria = currentSession().createCriteria(type);
		for (Map.Entry<String, Serializable> e : properties.entrySet()) {
			criteria.add(Restrictions.eqOrIsNull(e.getKey(), e.getValue()));
		}
		return criteria;
	}
}
