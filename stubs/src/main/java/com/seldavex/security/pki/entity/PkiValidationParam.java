// Stand-in for the maker's PKI signing module: a signature token and the file of the content it signs.
package com.seldavex.security.pki.entity;

public class PkiValidationParam {

	private final String contentsFilePath;
	private final String signToken;

	private PkiValidationParam(String contentsFilePath, String signToken) {
		this.contentsFilePath = contentsFilePath;
		this.signToken = signToken;
	}

	public static PkiValidationParam from(String contentsFilePath, String signToken) {
		return new PkiValidationParam(contentsFilePath, signToken);
	}

	public String getContentsFilePath() {
		return contentsFilePath;
	}

	public String getSignToken() {
		return signToken;
	}
}
