// Stand-in for the maker's PKI signing module: the signer certificate of a token, as shown to clients.
package com.seldavex.security.pki.entity;

import java.util.Date;

public class CertificationInfo {

	private final String subject;
	private final String issuer;
	/** Hex. */
	private final String serialNumber;
	private final Date notBefore;
	private final Date notAfter;

	public CertificationInfo(String subject, String issuer, String serialNumber, Date notBefore, Date notAfter) {
		this.subject = subject;
		this.issuer = issuer;
		this.serialNumber = serialNumber;
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}
}
