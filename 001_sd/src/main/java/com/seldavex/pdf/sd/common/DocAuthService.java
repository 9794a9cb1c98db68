/*
 * Issues and reads back a document access cookie. generate packs the client's remote host and
 * port, the document's id and its password into an encrypted JWT that expires one session timeout
 * from now. documentPassword later recovers that password from a request. A password sent in the
 * x-sd-op header takes precedence over the cookie, and the skip-password setting makes the lookup
 * return null.
 */
package com.seldavex.pdf.sd.common;

import com.seldavex.common.spring.auth.jwt.JwtService;
import com.seldavex.common.util.StringUtils;
import com.seldavex.common.util.TimeShift;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class DocAuthService {
    private static final String PASSWORD = "password";
    public static final String KEY = "docAuthToken";
    public static final String HEADER = "x-sd-op";

    /*
     * Loaded lazily on first use.
     */
    private String expirationPeriod;

    /**
     * Double-checked lookup: the unlocked check serves later calls without locking, and the second
     * check under the lock stops threads that raced on the first call from reading the settings
     * again.
     */
    private String lazyGetExpirationPeriod() {
        if (null != expirationPeriod)
            return expirationPeriod;

        synchronized (this) {
            if (null != expirationPeriod)
                return expirationPeriod;
            return expirationPeriod = StreamdocsSettings.sessionTimeout();
        }
    }

    public Cookie generate(HttpServletRequest req, PdfResource pdf) {
        Map<String, Object> tokens = new HashMap<>();
        tokens.put("remote", req.getRemoteHost());
        tokens.put("port", req.getRemotePort());
        tokens.put("streamdocsId", pdf.getAppropriateId());
        tokens.put(PASSWORD, pdf.getPassword());

        Cookie cookie = new Cookie(
                KEY,
                JwtService.getInstance().encryptedTokenFor(
                        pdf.getId().toString(),
                        tokens,
                        TimeShift.create().period(lazyGetExpirationPeriod()).later().shift()
                )
        );
        // A negative max age makes this a browser-session cookie that is dropped when the browser
        // closes, and the path of "/" sends it with every request to the application.
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        return cookie;
    }
    
    /**
     * A missing header, no cookies, no cookie named docAuthToken, claims that decrypt to null or
     * no password claim each return null rather than failing.
     */
    public String documentPassword(HttpServletRequest req) {
        boolean skipPasswordCheck = StreamdocsSettings.skipPasswordCheck();
        if (skipPasswordCheck || null == req)
            return null;

        String xSdOpPassword = req.getHeader(HEADER);
        if (!StringUtils.isEmpty(xSdOpPassword))
            return xSdOpPassword;

        Cookie[] cookies = req.getCookies();
        if (null == cookies)
            return null;

        Cookie found = findAuthCookie(cookies);
        if (null == found)
            return null;

        Map<String, Object> claimsMapFor = JwtService.getInstance().decryptedClaimsMapFor(found.getValue());
        if (null == claimsMapFor)
            return null;

        Object passwordObj = claimsMapFor.get(PASSWORD);
        return null == passwordObj ? null : passwordObj.toString();
    }

    private Cookie findAuthCookie(Cookie[] cookies) {
        for (Cookie cookie : cookies) {
            if (KEY.equals(cookie.getName()))
                return cookie;
        }
        return null;
    }
}
