// Stand-in for the maker's common library: AES encryption of secure ids and of the viewer's text.
package com.seldavex.common.util;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;
import com.seldavex.common.secure.SecretKeyProvider;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding helpers. Secure ids use the process key and URL-safe Base64 without padding;
 * text from the viewer uses a 16-character key and standard Base64.
 */
public final class AESUtils {

	private AESUtils() {
	}

	/** Encrypts with the process key into a URL-path-safe string. */
	public static String encrypt(String plainText) {
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, SecretKeyProvider.processKey().getEncoded(),
				plainText.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
	}

	/** The inverse of encrypt; throws a SeldavexException for text it did not produce. */
	public static String decrypt(String secureId) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(secureId);
			return new String(crypt(Cipher.DECRYPT_MODE, SecretKeyProvider.processKey().getEncoded(), data), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw invalid(e);
		}
	}

	// The viewer's cipher is not in this repository: chosen AES/ECB/PKCS5Padding, key16's UTF-8 bytes as the AES-128 key, standard Base64.
	public static String decrypt(String key16, String cipherText) {
		try {
			byte[] data = Base64.getDecoder().decode(cipherText);
			return new String(crypt(Cipher.DECRYPT_MODE, key16.getBytes(StandardCharsets.UTF_8), data), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw invalid(e);
		}
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw invalid(e);
		}
	}

	private static SeldavexException invalid(Exception e) {
		return new SeldavexException(SeldavexProducts.COMMON, 400000, e).message("AES failed: %s", e.getMessage());
	}
}
