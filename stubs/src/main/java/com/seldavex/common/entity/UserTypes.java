package com.seldavex.common.entity;

/**
 * User kinds; Spring Security authorities are "ROLE_" + name().
 */
public enum UserTypes {
	ADMIN, REGISTERED
}
