/*
 * Answers an authentication failure by first calling the auth controller's logout, which blanks
 * the Authorization header and expires the accessToken cookie. It then passes the exception to the
 * MVC exception resolver, so the body comes from the shared error handling.
 */
package com.seldavex.pdf.sd.restapi.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExceptionResolver;

@Component
public class JwtAuthenticationEntryPoint implements AuthenticationEntryPoint {

    @Autowired
    private HandlerExceptionResolver resolver;
    @Autowired
    private AuthController authController;

    @Override
    public void commence(
            HttpServletRequest req,
            HttpServletResponse res,
            AuthenticationException authException
    ) throws IOException, ServletException {

        // Runs before the resolver because headers and cookies cannot be added once the error
        // response is committed.
        authController.logout(req, res);
        resolver.resolveException(req, res, null, authException);
    }
}
