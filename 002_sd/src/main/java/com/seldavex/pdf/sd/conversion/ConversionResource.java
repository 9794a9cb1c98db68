/*
 * Declares an empty deprecated class with no fields or methods.
 */
package com.seldavex.pdf.sd.conversion;

@Deprecated
public class ConversionResource {
}
