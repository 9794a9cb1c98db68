// Stand-in for the maker's common library: file digests and Base64 decoding.
package com.seldavex.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public final class DigestUtils {

	private DigestUtils() {
	}

	/**
	 * The hex digest of the file's content with the named algorithm (e.g. "SHA-256").
	 */
	public static String getHashCode(File file, String algorithm) throws FileNotFoundException {
		try (InputStream in = new FileInputStream(file)) {
			return new org.apache.commons.codec.digest.DigestUtils(algorithm.toUpperCase()).digestAsHex(in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Decodes standard or URL-safe Base64 into UTF-8 text.
	 */
	public static String decodeBase64String(String base64) {
		return new String(Base64.decodeBase64(base64), StandardCharsets.UTF_8);
	}
}
