/*
 * Declares an empty public class with no fields or methods.
 */
package com.seldavex.pdf.sd.support;

public class SupportContext {
}
