/*
 * Provides create, read, update, delete and per-user listing of CalculationScript rows through the
 * shared CommonDao. Every public method runs in a transaction because of the class-level
 * annotation. Create and update both go through prePersist, which fills in a missing id and the
 * timestamps.
 */
package com.seldavex.pdf.sd.acroform;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.IdHandler;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CalculationScriptService {
	@Autowired
	@Qualifier("commonDao")
	private CommonDao<CalculationScript> dao;
	
	@Autowired
	private IdHandler idHandler;

	public void create(CalculationScript calculationScript) {
		dao.save(prePersist(calculationScript));
	}

	public List<CalculationScript> getList(Long userId) {
		// eqOrIsNull turns a null userId into an "is null" test. Null therefore lists only scripts
		// with no user, and a non-null id lists only that user's scripts.
		return dao.currentSession().createCriteria(CalculationScript.class).add(Restrictions.eqOrIsNull("user.id", userId)).list();
	}

	public void update(CalculationScript calculationScript) {
		dao.update(prePersist(calculationScript));
	}
	
	public CalculationScript fetch(Long id) {
		return dao.fetchById(CalculationScript.class, id);
	}

	public void delete(CalculationScript fetched) {
		dao.delete(fetched);
	}
	
	/**
	 * Passes null through unchanged. modifiedAt is refreshed on every save. createdAt is filled
	 * only when missing, so a new script gets identical created and modified times.
	 */
	private CalculationScript prePersist(CalculationScript calculationScript) {
		if (null == calculationScript) {
			return calculationScript;
		}
		
		if (calculationScript.getId() == null) {
			calculationScript.setId(idHandler.generateId());
		}
		
		calculationScript.setModifiedAt(new Date());
		
		if (calculationScript.getCreatedAt() == null) {
			calculationScript.setCreatedAt(calculationScript.getModifiedAt());
		}
		
		return calculationScript;
	}
}
