// Stand-in for the maker's common library: an error code and its message, as the REST layer sends them.
package com.seldavex.common.code;

import java.util.List;

/**
 * The error body sent to a client: the first code, the codes of the whole cause chain, and the
 * text for the first code.
 */
public class SeldavexErrorMessage {

	private String code;
	private List<String> detailCodes;
	private String message;

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getDetailCodes() {
		return detailCodes;
	}

	public void setDetailCodes(List<String> detailCodes) {
		this.detailCodes = detailCodes;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
