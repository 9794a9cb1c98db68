// Stand-in for the maker's PKI signing module: its settings, read from pkiProperties.json.
package com.seldavex.security.pki.entity;

import com.seldavex.common.util.FormatUtils;

public class PkiProperty {

	private boolean enable;
	/** Which signing module signs; here always the local one. */
	private String enableType;

	public boolean isEnable() {
		return enable;
	}

	public Object getEnableType() {
		return enableType;
	}

	public String toJson() {
		return FormatUtils.toJson(this);
	}
}
