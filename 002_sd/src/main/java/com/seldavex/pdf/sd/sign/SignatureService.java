/*
 * Deprecated empty class with no members or behavior.
 */
package com.seldavex.pdf.sd.sign;

@Deprecated
public class SignatureService {
}
