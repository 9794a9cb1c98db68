package com.seldavex.pdf.sd.core.lang;

import com.seldavex.common.lang.Beans;
import com.seldavex.common.spring.auth.jwt.JwtService;
import com.seldavex.pdf.sd.user.User;
import com.seldavex.pdf.sd.user.UserService;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Authentication carried by an access token. The filter creates it unverified; the provider
 * verifies the token, sets the user and marks it authenticated. Where the provider has not run,
 * getUser resolves the user from the token itself, so the user is known whenever the token is
 * valid.
 */
public class StreamDocsAuthentication extends AbstractAuthenticationToken {

	private static final long serialVersionUID = 1L;

	private final String accessToken;

	private User user;

	public StreamDocsAuthentication(String accessToken) {
		super(null);
		this.accessToken = accessToken;
	}

	/**
	 * The raw access token.
	 */
	@Override
	public Object getCredentials() {
		return accessToken;
	}

	/**
	 * The userId of the user, or null when the token names no known user.
	 */
	@Override
	public Object getPrincipal() {
		User u = getUser();
		return u == null ? null : u.getUserId();
	}

	/**
	 * ROLE_ plus the user type. Computed on each call because the user is set after construction.
	 */
	@Override
	public Collection<GrantedAuthority> getAuthorities() {
		User u = getUser();
		return u == null || u.getType() == null ? Collections.<GrantedAuthority>emptyList()
				: Collections.<GrantedAuthority>singletonList(new SimpleGrantedAuthority("ROLE_" + u.getType().name()));
	}

	/**
	 * Null when the token does not verify or names no known user.
	 */
	public User getUser() {
		if (user == null) {
			try {
				user = Beans.bean(UserService.class).getByUserId(JwtService.getInstance().verify(accessToken).getStringClaim("userId"));
			} catch (Exception e) {
				// An invalid or expired token leaves the user unknown.
			}
		}
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
