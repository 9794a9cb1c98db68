// Stand-in for the maker's common library: issues, verifies and renews JWT access tokens.
package com.seldavex.common.spring.auth.jwt;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.common.env.Config;
import com.seldavex.common.err.MalformedParameterException;
import com.seldavex.common.secure.EncryptedJwt;
import com.seldavex.common.secure.SecretKeyProvider;
import com.seldavex.common.util.Period;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Signed JWTs (HS256 with the process key) for access tokens, and encrypted ones through
 * EncryptedJwt. Access tokens live for the Period in ACCESS_TOKEN_LIFESPAN (default 1H).
 */
public final class JwtService {

	public static final String ACCESS_TOKEN_LIFESPAN = "com.seldavex.pdf.jwt.access.token.lifespan";

	private static final JwtService INSTANCE = new JwtService();

	private JwtService() {
	}

	public static JwtService getInstance() {
		return INSTANCE;
	}

	/**
	 * Signs the claims as a new access token: issued now, expiring after the access lifespan, with a
	 * unique id.
	 */
	public String accessTokenFor(JWTClaimsSet claims) {
		Date now = new Date();
		long lifespan = Period.of(Config.getProperty(ACCESS_TOKEN_LIFESPAN, "1H")).timeMillis();
		JWTClaimsSet issued = new JWTClaimsSet.Builder(claims).issueTime(now)
				.expirationTime(new Date(now.getTime() + lifespan)).jwtID(UUID.randomUUID().toString()).build();
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), issued);
		try {
			jwt.sign(new MACSigner(SecretKeyProvider.processKey()));
		} catch (JOSEException e) {
			throw new SeldavexException(SeldavexProducts.COMMON, 10000, e).message("Cannot sign a token.");
		}
		return jwt.serialize();
	}

	/**
	 * Checks signature and expiry. Throws MalformedParameterException when the token cannot be
	 * parsed, a SeldavexException when it is not valid.
	 */
	public JWTClaimsSet verify(String token) {
		JWTClaimsSet claims = signedClaims(token);
		if (expired(claims)) {
			throw unauthenticated(null).message("Expired token.").snapshot("exp", claims.getExpirationTime());
		}
		return claims;
	}

	/** A new access token with the claims of a genuine one, expired or not. */
	public String renewAccessToken(String accessToken) {
		return accessTokenFor(signedClaims(accessToken));
	}

	public String encryptedTokenFor(String subject, Map<String, Object> claims, Date expiresAt) {
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder().subject(subject).issueTime(new Date()).expirationTime(expiresAt);
		claims.forEach(builder::claim);
		return EncryptedJwt.getInstance().encryptedTokenFor(builder.build());
	}

	/** The claims of an encrypted token, or null when it is not valid or has expired. */
	public Map<String, Object> decryptedClaimsMapFor(String token) {
		try {
			JWTClaimsSet claims = EncryptedJwt.getInstance().decryptedClaimSetFor(token);
			return expired(claims) ? null : claims.getClaims();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private JWTClaimsSet signedClaims(String token) {
		SignedJWT jwt;
		try {
			jwt = SignedJWT.parse(token);
		} catch (ParseException | RuntimeException e) {
			throw new MalformedParameterException("Not a signed token.", e);
		}
		try {
			if (!jwt.verify(new MACVerifier(SecretKeyProvider.processKey()))) {
				throw unauthenticated(null).message("Invalid signature.");
			}
			return jwt.getJWTClaimsSet();
		} catch (JOSEException | ParseException e) {
			throw unauthenticated(e).message("Cannot verify the token.");
		}
	}

	private static boolean expired(JWTClaimsSet claims) {
		return null != claims.getExpirationTime() && claims.getExpirationTime().before(new Date());
	}

	private static SeldavexException unauthenticated(Throwable cause) {
		return new SeldavexException(SeldavexProducts.COMMON, 401000, cause);
	}
}
