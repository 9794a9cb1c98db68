/*
 * Deprecated placeholder type that declares no fields or methods.
 */
package com.seldavex.pdf.sd.quartz;

@Deprecated
public class CacheAllRemover {

}
