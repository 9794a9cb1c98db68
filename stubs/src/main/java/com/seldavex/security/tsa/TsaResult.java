// Stand-in for the maker's TSA signing module: the outcome of checking a document time-stamp.
package com.seldavex.security.tsa;

public enum TsaResult {
	/** The time-stamp is intact and issued by the local authority. */
	S,
	/** There is a time-stamp, but it does not hold. */
	F,
	/** The document has no time-stamp. */
	N
}
