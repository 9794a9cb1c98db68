/*
 * Deprecated class with no fields or methods.
 */
package com.seldavex.pdf.sd.common;

@Deprecated
public class EmailService {

}
