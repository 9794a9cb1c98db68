/*
 * Empty type marked deprecated; it declares no members or behavior.
 */
package com.seldavex.pdf.sd.core.env.validator;

@Deprecated
class PdfioCodesValidator {
}
