// Stand-in for the maker's PKI signing module: what to sign and with which certificate.
package com.seldavex.security.pki.entity;

public class PkiSignParam {

	/** Hex (or Base64) SHA-256 digest of the content. */
	private final String hash;
	/** The certificate to sign with; null for the default one. */
	private final String certId;

	private PkiSignParam(String hash, String certId) {
		this.hash = hash;
		this.certId = certId;
	}

	public static PkiSignParam from(String hash, String certId) {
		return new PkiSignParam(hash, certId);
	}

	public String getHash() {
		return hash;
	}

	public String getCertId() {
		return certId;
	}
}
