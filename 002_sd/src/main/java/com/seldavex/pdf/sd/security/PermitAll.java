/*
 * Memberless marker annotation; lacking @Retention, it keeps default CLASS retention.
 */
package com.seldavex.pdf.sd.security;

public @interface PermitAll {
}
