// Stand-in for the maker's common library: user kinds and their Spring Security roles.
package com.seldavex.common.entity;

/**
 * User kinds; Spring Security authorities are "ROLE_" + name().
 */
public enum UserTypes {
	ADMIN, REGISTERED
}
