// Stand-in for the maker's common library: a storage failure, with its error code.
package com.seldavex.common.err;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;

/**
 * A storage (file or repository) read or write failed.
 */
public class StorageException extends SeldavexException {

	private static final long serialVersionUID = 1L;

	public StorageException(Throwable cause) {
		super(SeldavexProducts.COMMON, 104000, cause);
	}
}
