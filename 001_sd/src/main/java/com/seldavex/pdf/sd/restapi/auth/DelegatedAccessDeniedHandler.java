/*
 * Handles Spring Security access denials by passing them to the MVC exception resolver, so they
 * produce the same error responses as controller exceptions. When no user is logged in, the denial
 * is wrapped as an authentication failure carrying the unauthenticated business error. For a
 * logged-in user, the original AccessDeniedException is passed on unchanged.
 */
package com.seldavex.pdf.sd.restapi.auth;

import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.user.UserService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExceptionResolver;

@Component
public class DelegatedAccessDeniedHandler implements AccessDeniedHandler {

    @Autowired
    private HandlerExceptionResolver resolver;

    @Autowired 
    private UserService userService;

    @Override
    public void handle(
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse,
            AccessDeniedException e
    ) throws IOException, ServletException {

        // A null current user is taken to mean the request is not logged in.
        if (userService.getUser() == null) {

            /*
             * Not login user tried to access unauthorized resource. 
             */
            resolver.resolveException(httpServletRequest, httpServletResponse, null, new JwtAuthenticationException(
                    "Not login user tried to access unauthorized resource",
                    new StreamDocsException(SdErrors.BUSINESS_UNAUTHENTICATED, e)
            ));

            return;
        }

        // Give throwable to the handler chain, if login user.
        resolver.resolveException(httpServletRequest, httpServletResponse, null, e);
    }
}
