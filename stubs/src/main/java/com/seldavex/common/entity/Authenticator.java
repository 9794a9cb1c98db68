package com.seldavex.common.entity;

/**
 * Issues the credentials R (for example tokens) for an already identified user U.
 */
public interface Authenticator<R, U> {

	R authenticate(U user);
}
