/*
 * Signs users in and manages the access/refresh token pairs they get. signIn looks the user up,
 * checks the password against the stored BCrypt hash, issues a token pair through the injected
 * authenticator and records that pair with the refresh token's expiry. Later calls check an access
 * token's JWT validity, check that a refresh token is registered, unexpired and still bound to the
 * given access token, and put a renewed access token on the stored record. The refresh-token table
 * is the shared state: signIn creates rows, isValidRefreshToken deletes stale or mismatched ones
 * and renewAccessToken rewrites one.
 */
package com.seldavex.pdf.sd.core;

import com.seldavex.common.entity.Authenticator;
import com.seldavex.common.secure.EncryptedJwt;
import com.seldavex.common.spring.auth.jwt.JwtService;
import com.seldavex.pdf.sd.user.RefreshToken;
import com.seldavex.pdf.sd.user.RefreshTokenService;
import com.seldavex.pdf.sd.user.User;
import com.seldavex.pdf.sd.user.UserService;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.crypto.bcrypt.BCrypt;
import org.springframework.stereotype.Component;

@Component
public class AuthService
{
	private final Logger log = LoggerFactory.getLogger(AuthService.class);

	@Autowired
	private UserService userService;

	@Autowired
	@Qualifier("dualTokenJwtAuthenticator")
	private Authenticator<Map<String, String>, User> authenticator;

	@Autowired
	private RefreshTokenService refreshTokenService;



	/**
	 * An unknown user and a wrong password raise the same error code, differing only in message,
	 * and both carry the user id as a snapshot.
	 */
	public Map<String, String> signIn(String id, String password)
	{
		User user = userService.getByUserId(id);
		if( user == null )
		{
			throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED)
				.message("no user")
				.snapshot("userId", id);
		}

		boolean isValidPassword = validatePassword(password, user);
		if( isValidPassword )
		{
			Map<String, String> tokenMap = authenticator.authenticate(user);
			// The pair must be recorded before returning, because isValidRefreshToken and
			// renewAccessToken only find pairs stored here.
			updateRefreshTokenTable(tokenMap);
			return tokenMap;
		}
		else
		{
			throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED)
				.message("invalid password")
				.snapshot("userId", id);
		}
	}

	/**
	 * Returns true only when the refresh token is registered, its expiry is not before now, and
	 * its stored access token equals the one given; an expired or mismatched record is deleted
	 * through the service before returning false.
	 */
	public boolean isValidRefreshToken(String refreshToken, String accessToken)
	{
		RefreshToken fetched = refreshTokenService.fetchByRefreshToken(refreshToken);
		if( null == fetched )
		{
			log.debug("Not registered refreshToken[{}]", refreshToken);
			return false;
		}
		else if( fetched.getExpirationDate().compareTo(new Date()) < 0 )
		{
			log.debug("Expired refreshToken[{}], expirationDate[{}]", refreshToken, fetched.getExpirationDate());
			refreshTokenService.delete(fetched);
			return false;
		}
		else if( fetched.getAccessToken().equals(accessToken) )
		{
			return true;
		}
		else
		{
			log.debug("Not registered accessToken[{}], refreshToken[{}]", accessToken, refreshToken);
			refreshTokenService.delete(fetched);
			return false;
		}
	}

	/**
	 * Any exception from verify, whatever its kind, maps to false.
	 */
	public boolean isValidAccessToken(String accessToken)
	{
		try
		{
			JwtService.getInstance().verify(accessToken);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * The record is fetched by the old access token, then given the new one, so a later
	 * isValidRefreshToken call must pass the renewed token to succeed.
	 */
	public String renewAccessToken(String accessToken)
	{
		String newAccessToken = JwtService.getInstance().renewAccessToken(accessToken);
		RefreshToken refreshToken = refreshTokenService.fetchByAccessToken(accessToken);
		refreshToken.setAccessToken(newAccessToken);
		refreshTokenService.update(refreshToken);
		return newAccessToken;
	}


	private boolean validatePassword(String password, User user)
	{
		return BCrypt.checkpw(password, user.getPassword());
	}

	/**
	 * The expiry stored is read from the refresh token's own decrypted claim set, so the table and
	 * the token agree on when it lapses.
	 */
	private void updateRefreshTokenTable(Map<String, String> tokenMap)
	{
		String accessToken = tokenMap.get("accessToken");
		String refreshToken = tokenMap.get("refreshToken");
		Date expirationTime = EncryptedJwt.getInstance().decryptedClaimSetFor(refreshToken).getExpirationTime();
		refreshTokenService.create(refreshToken, accessToken, expirationTime);
	}

}
