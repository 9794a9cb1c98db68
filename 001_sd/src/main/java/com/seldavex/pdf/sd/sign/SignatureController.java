/*
 * Package-private, deprecated class with no members or request mappings.
 */
package com.seldavex.pdf.sd.sign;

@Deprecated
class SignatureController {
}
