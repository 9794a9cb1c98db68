// Stand-in for the maker's common library: a random AES key per instance.
package com.seldavex.common.secure;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * A fresh random 256-bit AES key per instance; 256 bits also suit HS256 and A256GCM.
 */
public class DefaultSecretKeyProvider implements SecretKeyProvider {

	private final SecretKey secretKey;

	public DefaultSecretKeyProvider() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			secretKey = generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public SecretKey secretKey() {
		return secretKey;
	}
}
