/*
 * Handles the lifecycle of Dejavu rows. build makes an unsaved record with a new id and a one-day
 * lifespan. create stamps it, derives its deletion time, saves it and reads it back. deleteExpired
 * removes in bulk every row whose deletion time has passed.
 */
package com.seldavex.pdf.sd.acl;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.IdHandler;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dejavu Service
 *
 */
@Service
public class DejavuService {
	private static final String QUERY_DELETE_EXPIRED = "delete from Dejavu d where d.deletedAt <= :now";

	@Autowired
	@Qualifier("commonDao")
	private CommonDao<Dejavu> dejavuDao;
	
	@Autowired
	private IdHandler idHandler;
	

	/**
	 * createdAt is overwritten with the current time on every call. deletedAt is derived from it
	 * only if the caller left it null.
	 */
	public Dejavu create(Dejavu dejavu) {
		dejavu.setCreatedAt(new Date());
		dejavu.calculateDeletedAt();
		
		dejavuDao.save(dejavu);
		
		return dejavuDao.fetchById(Dejavu.class, dejavu.getId());
	}

	public void delete(Dejavu dejavu) {
		dejavuDao.delete(dejavu);
	}

	public Dejavu fetch(long id) {
		return dejavuDao.fetchById(Dejavu.class, id);
	}
	
	@Transactional
	public int deleteExpired() {
		// Returns the number of rows removed. The comparison is <=, so a row whose deletedAt
		// equals the current instant is removed too.
		return dejavuDao.currentSession().createQuery(QUERY_DELETE_EXPIRED)
				.setTimestamp("now", new Date())
				.executeUpdate();
	}

	public Dejavu build(String referer, String remoteHost, String userAgent) {
		Dejavu dejavu = new Dejavu();
		dejavu.setId(idHandler.generateId());
		dejavu.setReferer(referer);
		dejavu.setClientHost(remoteHost);
		dejavu.setLifespan(Dejavu.LIFESPAN_A_DAY);
		dejavu.setUserAgent(userAgent);
		
		return dejavu;
	}

}
