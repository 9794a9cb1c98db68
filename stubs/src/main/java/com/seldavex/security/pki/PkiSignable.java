// Stand-in for the maker's PKI signing module: signs content digests and checks the signatures.
package com.seldavex.security.pki;

import com.seldavex.security.pki.entity.CertificationInfo;
import com.seldavex.security.pki.entity.PkiProperty;
import com.seldavex.security.pki.entity.PkiResult;
import com.seldavex.security.pki.entity.PkiSignParam;
import com.seldavex.security.pki.entity.PkiValidationParam;

public interface PkiSignable {

	PkiProperty getMeta();

	/** A detached CMS signature (Base64) over the digest in param. */
	String generateSignValue(PkiSignParam param);

	PkiResult validation(PkiValidationParam param);

	CertificationInfo extractCertificationInfo(String signToken);
}
