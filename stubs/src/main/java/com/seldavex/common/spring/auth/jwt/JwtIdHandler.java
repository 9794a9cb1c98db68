// Stand-in for the maker's common library: turns a document id into its secure id.
package com.seldavex.common.spring.auth.jwt;

import com.seldavex.common.util.AESUtils;

/**
 * Turns a document id into its secure id: the id encrypted with the process key (AESUtils), the
 * same for every call, URL-path-safe and longer than 23 characters for ids of 16 digits or more.
 */
public class JwtIdHandler {

	public String generateId(Long streamdocsId) {
		return AESUtils.encrypt(streamdocsId.toString());
	}
}
