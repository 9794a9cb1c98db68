// Stand-in for the maker's TSA signing module: time-stamps PDFs and checks their time-stamps.
package com.seldavex.security.tsa;

import com.seldavex.security.tsa.entity.TsaProperty;

import java.io.File;

public interface TsaSignable {

	TsaProperty getMeta();

	/** Writes src with a document time-stamp added to dest. */
	void sign(File src, File dest);

	TsaValidation verify(File pdf);
}
