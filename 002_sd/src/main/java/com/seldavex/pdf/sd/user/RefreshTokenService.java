/*
 * Stores and looks up refresh-token records, each pairing a refresh token with an access token and
 * an expiry date, through the shared CommonDao. The class-level @Transactional makes every public
 * method run in a Spring transaction. Lookups match either token string through a unique-result
 * property query.
 */
package com.seldavex.pdf.sd.user;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.common.util.IdHandler;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RefreshTokenService {
	@Autowired
	@Qualifier("commonDao")
	private CommonDao<RefreshToken> dao;

	@Autowired
	private IdHandler idHandler;

	public RefreshToken create(String refreshToken, String accessToken, Date expirationDate) {
		// The id is drawn before saving, so the returned token already carries it.
		RefreshToken token = new RefreshToken(idHandler.generateId(), refreshToken, accessToken, expirationDate);
		dao.save(token);
		return token;
	}

	public RefreshToken fetchByRefreshToken(String refreshToken) {
		return dao.fetchUniqueResultByProperty(RefreshToken.class, "refreshToken", refreshToken);
	}

	public RefreshToken fetchByAccessToken(String accessToken) {
		return dao.fetchUniqueResultByProperty(RefreshToken.class, "accessToken", accessToken);
	}

	public void update(RefreshToken refreshToken) {
		dao.update(refreshToken);
	}

	public void delete(RefreshToken refreshToken) {
		dao.delete(refreshToken);
	}

	/**
	 * Removes every token whose expiration date has passed and returns how many were removed.
	 */
	public int deleteAllExpiredTokens() {
		// A single bulk HQL delete is compared against this JVM's current time. A token expiring
		// at exactly that instant is kept, since the test is strict.
		return dao.currentSession().createQuery("delete from RefreshToken where expirationDate < :now")
				.setParameter("now", new Date()).executeUpdate();
	}
}
