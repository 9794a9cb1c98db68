/*
 * Runtime-retained method annotation whose @PreAuthorize lets calls through only for callers
 * holding the ROLE_ADMIN authority.
 */
package com.seldavex.pdf.sd.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@PreAuthorize("hasAuthority('ROLE_ADMIN')")
public @interface AdminOnly {
}
