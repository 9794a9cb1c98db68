/*
 * Runtime-retained method annotation whose @PreAuthorize admits callers holding either the
 * ROLE_ADMIN or the ROLE_REGISTERED authority.
 */
package com.seldavex.pdf.sd.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@PreAuthorize("hasAnyAuthority('ROLE_ADMIN', 'ROLE_REGISTERED')")
public @interface RegisteredOrHigher {
}
