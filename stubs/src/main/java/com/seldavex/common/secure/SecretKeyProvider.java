// Stand-in for the maker's common library: supplies a secret key; the process key is the Spring bean's.
package com.seldavex.common.secure;

import com.seldavex.common.spring.ApplicationContextProvider;

import javax.crypto.SecretKey;

/**
 * Supplies a secret key. The process key, used for secure ids and JWTs, is the one of the Spring
 * bean named "secretKeyProvider".
 */
public interface SecretKeyProvider {

	SecretKey secretKey();

	static SecretKey processKey() {
		return ApplicationContextProvider.getApplicationContext()
				.getBean("secretKeyProvider", SecretKeyProvider.class).secretKey();
	}
}
