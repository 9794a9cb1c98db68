package com.seldavex.pdf.sd.restapi.auth;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * The shared authentication of requests without a token. It is already authenticated, so method
 * security does not send it to the providers; it has no authority, so protected methods deny it.
 * UserService recognizes it by this simple class name.
 */
@Component
public class AnonymousAuthentication extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	public AnonymousAuthentication() {
		super(null);
		super.setAuthenticated(true);
	}

	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return "anonymous";
	}
}
