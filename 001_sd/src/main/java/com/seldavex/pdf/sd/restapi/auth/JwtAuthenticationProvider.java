/*
 * Verifies the raw token held by a StreamDocsAuthentication with the JWT service and loads the
 * user named by its userId claim. It marks the same object as authenticated with that user
 * attached and returns it. Every failure leaves as a JwtAuthenticationException. SeldavexException
 * causes are wrapped directly. Malformed parameters and any other error are first wrapped in an
 * unauthenticated business exception.
 */
package com.seldavex.pdf.sd.restapi.auth;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.err.MalformedParameterException;
import com.seldavex.common.spring.auth.jwt.JwtService;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.StreamDocsAuthentication;
import com.seldavex.pdf.sd.user.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class JwtAuthenticationProvider implements AuthenticationProvider {

    @Autowired private UserService userService;

    @Override
    public Authentication authenticate(
            Authentication authentication
    ) throws AuthenticationException {

        try {

            // Expects the credentials to be the token string; any other type fails the cast and
            // ends in the generic catch.
            var claimsSet = JwtService.getInstance().verify((String) authentication.getCredentials());
            var user = userService.getByUserId(claimsSet.getStringClaim("userId"));

            if (user == null) {

                // The snapshot records the claimed userId alongside the error.
                throw new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED).message(
                    "Cannot find userId."
                ).snapshot(
                    "userId", claimsSet.getStringClaim("userId")
                );
            }

            ((StreamDocsAuthentication) authentication).setUser(user);
            // Marked authenticated only after the user has been found and attached.
            authentication.setAuthenticated(true);
            return authentication;
        } catch (SeldavexException e) {

            throw new JwtAuthenticationException("Failed to authenticate", e);
        } catch (MalformedParameterException e) {

            throw new JwtAuthenticationException("Not correct user information in accessToken", new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED, e));
        } catch (Exception e) {

            throw new JwtAuthenticationException("Failed verify token", new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED, e));
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {

        // Accepts StreamDocsAuthentication and any of its subclasses.
        return StreamDocsAuthentication.class.isAssignableFrom(authentication);
    }
}
