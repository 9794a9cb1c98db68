// Stand-in for the maker's common library: signs a user in with an access and a refresh token.
package com.seldavex.common.spring.auth.jwt;

import com.seldavex.common.entity.Authenticator;
import com.seldavex.common.env.Config;
import com.seldavex.common.util.Period;
import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs a user in with two tokens: "accessToken", a signed JWT with the claim "userId", and
 * "refreshToken", an encrypted JWT that expires after REFRESH_TOKEN_LIFESPAN (default 14d). U is any
 * type with a getUserId() method.
 */
public class DualTokenJwtAuthenticator<U> implements Authenticator<Map<String, String>, U> {

	public static final String REFRESH_TOKEN_LIFESPAN = "com.seldavex.pdf.jwt.refresh.token.lifespan";

	@Override
	public Map<String, String> authenticate(U user) {
		String userId;
		try {
			userId = String.valueOf(user.getClass().getMethod("getUserId").invoke(user));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("The user has no readable getUserId().", e);
		}
		long lifespan = Period.of(Config.getProperty(REFRESH_TOKEN_LIFESPAN, "14d")).timeMillis();
		JwtService jwt = JwtService.getInstance();
		Map<String, String> tokens = new HashMap<>();
		tokens.put("accessToken", jwt.accessTokenFor(new JWTClaimsSet.Builder().subject(userId).claim("userId", userId).build()));
		tokens.put("refreshToken", jwt.encryptedTokenFor(userId, Collections.emptyMap(), new Date(System.currentTimeMillis() + lifespan)));
		return tokens;
	}
}
