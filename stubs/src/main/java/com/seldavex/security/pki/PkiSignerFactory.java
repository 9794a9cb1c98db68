// Stand-in for the maker's PKI signing module, which signs with a vendor module or HSM: here with keys kept on this machine.
package com.seldavex.security.pki;

import com.seldavex.common.util.FormatUtils;
import com.seldavex.security.pki.entity.PkiProperty;

public class PkiSignerFactory {

	/** json: the text of pkiProperties.json. */
	public static PkiSignable create(String json) {
		return new LocalPkiSigner(FormatUtils.fromJson(json, PkiProperty.class));
	}
}
