// Stand-in for the maker's TSA signing module, which asks an RFC 3161 time-stamp server: here the authority is local.
package com.seldavex.security.tsa;

import com.seldavex.common.util.FormatUtils;
import com.seldavex.security.tsa.entity.TsaProperty;

public class TsaSignerFactory {

	/** json: the text of tsaProperties.json. */
	public static TsaSignable create(String json) {
		return new LocalTsaSigner(FormatUtils.fromJson(json, TsaProperty.class));
	}
}
