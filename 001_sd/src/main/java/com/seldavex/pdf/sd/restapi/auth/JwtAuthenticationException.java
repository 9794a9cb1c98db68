package com.seldavex.pdf.sd.restapi.auth;

import org.springframework.security.core.AuthenticationException;

/**
 * A failed access-token authentication. The cause carries the error code.
 */
public class JwtAuthenticationException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public JwtAuthenticationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
