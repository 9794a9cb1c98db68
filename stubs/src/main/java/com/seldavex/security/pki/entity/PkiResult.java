// Stand-in for the maker's PKI signing module: the outcome of checking a signature.
package com.seldavex.security.pki.entity;

public enum PkiResult {
	/** The signature matches the content and comes from a certificate kept by this server. */
	VALID,
	/** Anything else, including a token or content that cannot be read. */
	INVALID
}
