/*
 * Servlet filter that fills the Spring Security context for each request from an access token
 * taken from the accessToken cookie or the Authorization header. Requests to /v4/auth and its
 * subpaths run with the anonymous authentication. Other requests get an unverified
 * StreamDocsAuthentication holding the raw token. Without a token, the context is reset to
 * anonymous unless a profile whose name contains "demo" is active. Exceptions from the filter or
 * the rest of the chain go to the MVC exception resolver.
 */
package com.seldavex.pdf.sd.restapi.auth;

import com.seldavex.pdf.sd.core.lang.StreamDocsAuthentication;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.util.WebUtils;

@Component
public class JwtAuthFilter implements Filter {

    public static final String AUTHORIZATION = "Authorization";
    
    private Logger logger = LoggerFactory.getLogger(JwtAuthFilter.class);

    @Autowired private AnonymousAuthentication anonymousAuthentication;
    @Autowired private JwtAuthenticationProvider authProvider;
    @Autowired private HandlerExceptionResolver resolver;
    /**
     * Each pattern must match the whole servlet path: "/v4/auth" and "/v4/auth/refresh" match,
     * "/v4/authx" does not.
     */
    private final List<Pattern> excludedUrlPatterns = new LinkedList<>();
    private boolean demoProfile;

    public JwtAuthFilter() {

        excludedUrlPatterns.add(Pattern.compile("/v4/auth"));
        excludedUrlPatterns.add(Pattern.compile("/v4/auth/.*"));
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    /**
     * Spring calls this injection method once with the environment, so the flag is fixed after
     * startup.
     */
    @Autowired
    void enableDemoProfile(Environment environment) {

        // Stops at the first active profile containing "demo"; with profiles "prod" and "demo-eu",
        // the flag ends true.
        for (var profile : environment.getActiveProfiles()) {

            demoProfile = profile.contains("demo");

            if (demoProfile) {

                logger.info("Enabled demo-profile. profiles{}", environment.getActiveProfiles());
                break;
            }
        }
    }

    @Override
    public void doFilter(
            ServletRequest req,
            ServletResponse res,
            FilterChain chain
    ) {

        try {

            filter(req, res, chain);
        } catch (Exception e) {

            // The resolver writes the error response itself, which is why doFilter declares no
            // checked exceptions.
            resolver.resolveException((HttpServletRequest) req, (HttpServletResponse) res, null, e);
        }
    }

    private void filter(
            ServletRequest req,
            ServletResponse res,
            FilterChain chain
    ) throws IOException, ServletException {

        var request = ((HttpServletRequest) req);

        // The servlet path excludes the context path, so the patterns need no application prefix.
        if (isExcludedUrl(request.getServletPath())) {

            setAnonymousAuthentication();
            chain.doFilter(req, res);
            return;
        }

        var accessToken = extractAccessToken(request);

        // In demo profile, a request without a token keeps whatever authentication the thread's
        // context already holds.
        if (accessToken != null) {

            setAuthentication(accessToken);
        } else if (!demoProfile){

            /*
             * Reset, not to stay old authentication.
             */
            setAnonymousAuthentication();
        }

        chain.doFilter(req, res);
    }

    public String extractAccessToken(HttpServletRequest req) {

        String accessToken = null;

        var accessTokenCookie = WebUtils.getCookie(req, "accessToken");

        if (null != accessTokenCookie) {

            // The cookie wins over the header, even when the cookie's value is empty.
            accessToken = accessTokenCookie.getValue();
        } else {

            var authorization = req.getHeader(AUTHORIZATION);

            if (authorization != null) {

                // Everything after the first space is the token, with the scheme unchecked:
                // "Bearer abc" gives "abc", and a header with no space gives null.
                Integer idx = authorization.indexOf(' ');

                if (idx != -1) {

                    accessToken = authorization.substring(idx+1);
                }
            }
        }

        return accessToken;
    }

    private boolean isExcludedUrl(String url) {

        for (var urlPattern : excludedUrlPatterns) {

            if (urlPattern.matcher(url).matches()) {

                return true;
            }
        }

        return false;
    }

    private void setAuthentication(String accessToken) {

        // An empty token, such as the blanked cookie from logout, leaves the current context
        // unchanged rather than resetting it to anonymous.
        if (!accessToken.isEmpty()) {

            // Installs a fresh context rather than modifying the current one.
            var context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(new StreamDocsAuthentication(accessToken));
            SecurityContextHolder.setContext(context);
        }
    }

    private void setAnonymousAuthentication() {

        // Unlike setAuthentication, this changes the thread's existing context in place.
        SecurityContextHolder.getContext().setAuthentication(anonymousAuthentication);
    }

    /**
     * Unlike the filter, this verifies the token through the provider at once; it returns null
     * without a token, and the provider throws on an invalid one.
     */
    public Authentication getAuthentication(HttpServletRequest req) {

        var accessToken = extractAccessToken(req);

        if (accessToken == null) {

            return null;
        }

        return authProvider.authenticate(new StreamDocsAuthentication(accessToken));
    }
}
