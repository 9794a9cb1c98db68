/*
 * Declares an empty, package-private placeholder class marked deprecated.
 */
package com.seldavex.pdf.sd.translation;

@Deprecated
class TranslationController {
}
