/*
 * Runtime annotation on a listener class or bean method naming the PdfioTarget it serves;
 * SdResourceCachePolicies reads it to register and order the listener.
 */
package com.seldavex.pdf.sd.core.lang;

import com.seldavex.process.module.PdfioTarget;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SdResourceEventTarget {
	PdfioTarget value();
}
