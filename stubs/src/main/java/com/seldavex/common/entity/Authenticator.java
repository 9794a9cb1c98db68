// Stand-in for the maker's common library: issues the credentials of an identified user.
package com.seldavex.common.entity;

/**
 * Issues the credentials R (for example tokens) for an already identified user U.
 */
public interface Authenticator<R, U> {

	R authenticate(U user);
}
