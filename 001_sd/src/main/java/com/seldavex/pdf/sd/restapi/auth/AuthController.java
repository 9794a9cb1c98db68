/*
 * Serves the /v4/auth endpoints for sign-in, logout and access-token renewal. Sign-in delegates to
 * the auth service and adds the user's open profile. It returns both tokens in the JSON body and
 * sets the access token as a session cookie. The admin variant reads the same credentials from a
 * JSON body. Refresh needs the refresh token and the current access token, and the service must
 * validate the pair before it renews; the form variant reads the access token from its cookie and
 * reissues the cookie. Logout blanks the response Authorization header and expires the cookie.
 */
package com.seldavex.pdf.sd.restapi.auth;

import com.seldavex.common.spring.orm.CommonDao;
import com.seldavex.pdf.sd.core.AuthService;
import com.seldavex.pdf.sd.core.util.SdJsons;
import com.seldavex.pdf.sd.restapi.ResponseProvider;
import com.seldavex.pdf.sd.restapi.StreamDocsRestApi;
import com.seldavex.pdf.sd.security.PermitAll;
import com.seldavex.pdf.sd.user.User;
import com.seldavex.pdf.sd.user.UserService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.WebUtils;

@Controller
@RequestMapping("/v4/auth")
public class AuthController {

    @Autowired private AuthService authService;
    @Autowired private UserService userService;
    @Autowired @Qualifier("commonDao") private CommonDao<User> dao;
    /**
     * One empty cookie is reused for every logout; it must keep the same name and path as the
     * cookie set at sign-in to replace it.
     */
    private final Cookie cookieEmptyAccessToken = new Cookie("accessToken", "");

    AuthController() {

        // A max age of 0 asks the browser to delete the cookie instead of storing the empty value.
        cookieEmptyAccessToken.setMaxAge(0);
        cookieEmptyAccessToken.setPath("/");
    }

    @RequestMapping(method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody ResponseEntity<String> login(
            @RequestParam("id") String userId,
            @RequestParam("password") String userPw,
            HttpServletResponse res
    ) throws IOException {

        // If sign-in throws, no cookie is set and the exception goes to the controller advice.
        var result = getAuth(userId, userPw);
        setAccessCookie(res, (String) result.get("accessToken"));

        return new ResponseEntity<>(SdJsons.toJJson(result), HttpStatus.OK);
    }

    @RequestMapping(value = "/admin", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public @ResponseBody ResponseEntity<String> login(@RequestBody Map<String, String> body, HttpServletResponse res) throws IOException {

        // Missing userId or userPw keys pass null into the form-based login.
        return login(body.get("userId"), body.get("userPw"), res);
    }

    @RequestMapping(value = "/logout/success", method = RequestMethod.GET)
    public @ResponseBody @PermitAll ResponseEntity<?> logout(HttpServletRequest req, HttpServletResponse res) {

        res.setHeader("Authorization", "");
        res.addCookie(cookieEmptyAccessToken);

        // Also called directly by the authentication entry point to clear the token before it
        // writes an error.
        return ResponseProvider.OK;
    }

    @RequestMapping(value = "/refresh/admin", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
    public ResponseEntity<String> getAuthWithRefreshToken(@RequestBody Map<String, String> body) {

        // Unlike the form variant, a failed refresh here is answered with 401.
        var result = refresh(body);
        return new ResponseEntity<>(
                SdJsons.toIsoJson(result),
                ((Boolean) result.get("Success")) ? HttpStatus.OK : HttpStatus.UNAUTHORIZED
        );
    }

    @RequestMapping(value = "/refresh", method = RequestMethod.POST)
    public ResponseEntity<String> getAuthWithRefreshToken(HttpServletRequest req, HttpServletResponse res) {

        try {

            var refreshToken = req.getParameter("refreshToken");
            var accessTokenCookie = WebUtils.getCookie(req, "accessToken");
            Map<String, String> body = new HashMap<>();
            body.put("refreshToken", refreshToken);
            // A missing cookie becomes null, which refresh rejects as an empty token.
            body.put("accessToken", null == accessTokenCookie ? null : accessTokenCookie.getValue());
            var refresh = refresh(body);
            // A failed refresh result has no accessToken: it is answered with 200 and its own reason.
            if (!(Boolean) refresh.get("Success")) {
                return new ResponseEntity<>(SdJsons.toIsoJson(refresh), HttpStatus.OK);
            }
            // Reached only on success, where refresh has put the renewed token under accessToken.
            setAccessCookie(res, refresh.get("accessToken").toString());

            return new ResponseEntity<>(
                    SdJsons.toIsoJson(refresh),
                    HttpStatus.OK
            );
        } catch (Exception e) {

            var logger = LoggerFactory.getLogger(StreamDocsRestApi.class);
            logger.warn("Failed to refresh token.", e);

            // Exceptions bypass the controller advice: the client still gets 200, with Success
            // false and the exception message.
            var resultJson = new JsonObject();
            resultJson.addProperty("Success", false);
            resultJson.addProperty("errorMessage", e.getMessage());

            return new ResponseEntity<>(resultJson.toString(), HttpStatus.OK);
        }
    }

    /**
     * Signs in before loading the user, so bad credentials fail before any lookup; the
     * LinkedHashMap keeps userInfo, accessToken and refreshToken in that JSON order.
     */
    private Map<String, Object> getAuth(String userId, String userPw) {

        Map<String, Object> result = new LinkedHashMap<>();
        var tokenMap = authService.signIn(userId, userPw);
        var user = userService.getByUserId(userId);
        result.put("userInfo", user.toMapForOpen());
        result.put("accessToken", tokenMap.get("accessToken"));
        result.put("refreshToken", tokenMap.get("refreshToken"));

        return result;
    }

    /**
     * refresh accessToken
     */
    private Map<String, Object> refresh(Map<String, String> body) {

        Map<String, Object> result = new HashMap<>();
        String accessToken = body.get("accessToken");
        String refreshToken = body.get("refreshToken");

        // Example: a present refresh token with accessToken "" fails here with the empty-token
        // message and never reaches the service.
        if (null == refreshToken || refreshToken.isEmpty() || null == accessToken || accessToken.isEmpty()) {

            result.put("Success", false);
            result.put("errorMessage", "Empty accessToken or refreshToken");
            return result;
        }

        // The service checks the two tokens as a pair, so a valid refresh token with a foreign
        // access token fails.
        if (!authService.isValidRefreshToken(refreshToken, accessToken)) {

            result.put("Success", false);
            result.put("errorMessage", "Invalid refreshToken and accessToken pair");
            return result;
        }

        // Only a new access token is issued; the refresh token is not returned or replaced.
        String newAccessToken = authService.renewAccessToken(accessToken);
        result.put("Success", true);
        result.put("accessToken", newAccessToken);

        return result;
    }

    private void setAccessCookie(HttpServletResponse res, String accessToken) {

        Cookie accessTokenCookie = new Cookie("accessToken", accessToken);
        // session cookie
        accessTokenCookie.setMaxAge(-1);
        // Path "/" sends the cookie on every request and matches the path of the cookie that
        // logout clears.
        accessTokenCookie.setPath("/");
        res.addCookie(accessTokenCookie);
    }
}
