/*
 * Deprecated empty class with no fields, methods or behavior.
 */
package com.seldavex.pdf.sd.quartz;

@Deprecated
public class UniversalFileEraser {

}
