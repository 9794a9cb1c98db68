// Stand-in for the maker's common library: encrypts and decrypts JWT claims with the process key.
package com.seldavex.common.secure;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.common.err.MalformedParameterException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;

/**
 * Encrypted JWTs (JWE, direct encryption with A256GCM) under the process key.
 */
public final class EncryptedJwt {

	private static final EncryptedJwt INSTANCE = new EncryptedJwt();

	private EncryptedJwt() {
	}

	public static EncryptedJwt getInstance() {
		return INSTANCE;
	}

	public String encryptedTokenFor(JWTClaimsSet claims) {
		EncryptedJWT jwt = new EncryptedJWT(new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A256GCM), claims);
		try {
			jwt.encrypt(new DirectEncrypter(SecretKeyProvider.processKey()));
		} catch (JOSEException e) {
			throw new SeldavexException(SeldavexProducts.COMMON, 10000, e).message("Cannot encrypt a token.");
		}
		return jwt.serialize();
	}

	/**
	 * Decrypts without checking the expiry. Throws MalformedParameterException for text that is no
	 * JWE, a SeldavexException when it does not decrypt with the process key.
	 */
	public JWTClaimsSet decryptedClaimSetFor(String token) {
		EncryptedJWT jwt;
		try {
			jwt = EncryptedJWT.parse(token);
		} catch (ParseException | RuntimeException e) {
			throw new MalformedParameterException("Not an encrypted token.", e);
		}
		try {
			jwt.decrypt(new DirectDecrypter(SecretKeyProvider.processKey()));
			return jwt.getJWTClaimsSet();
		} catch (JOSEException | ParseException | IllegalStateException e) {
			throw new SeldavexException(SeldavexProducts.COMMON, 401000, e).message("Cannot decrypt the token.");
		}
	}
}
