/*
 * Drives the login, refresh and logout endpoints through MockMvc against the server context of the
 * base class, using the seed admin account with password admin1234. Tokens are read either from
 * the JSON body or from the accessToken cookie, and each test checks both the status and the body
 * flags. The refresh tests depend on the order of calls, because a successful refresh replaces the
 * stored access token.
 */
package com.seldavex.pdf.sd.restapi.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldavex.pdf.sd.ServerContextTest;

public class AuthControllerTest extends ServerContextTest {
	@Test
	public void seedAdminLogsInAndReachesAdminOnlyEndpoints() throws Exception {
		// The value from token is sent as the Authorization header, and /v4/user answers 200 only
		// to an admin.
		mvc.perform(get("/v4/user").header("Authorization", token("admin", "admin1234")))
				.andExpect(status().isOk());
	}

	@Test
	public void wrongPasswordOrNoTokenIsRefused() throws Exception {
		// A bad password is answered with 401 and the error code BEP401000 in the body.
		mvc.perform(post("/v4/auth").param("id", "admin").param("password", "wrong"))
				.andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("BEP401000"));
		// A request with no token at all gets 403, not 401.
		mvc.perform(get("/v4/user")).andExpect(status().isForbidden());
	}

	@Test
	public void adminLoginGivesAPairThatRefreshesOnce() throws Exception {
		// The JSON login returns both tokens in the body and also sets an accessToken cookie,
		// which the next call uses.
		MvcResult login = mvc.perform(post("/v4/auth/admin").contentType("application/json")
				.content("{\"userId\":\"admin\",\"userPw\":\"admin1234\"}"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.userInfo.userId").value("admin")).andReturn();
		JsonObject tokens = JsonParser.parseString(login.getResponse().getContentAsString()).getAsJsonObject();
		String access = tokens.get("accessToken").getAsString();
		// the cookie alone reaches an admin-only endpoint
		mvc.perform(get("/v4/user").cookie(login.getResponse().getCookie("accessToken"))).andExpect(status().isOk());
		// The pair is built by hand as the body that /v4/auth/refresh/admin expects, and it is
		// reused unchanged for the second call.
		String pair = "{\"accessToken\":\"" + access + "\",\"refreshToken\":\"" + tokens.get("refreshToken").getAsString() + "\"}";
		mvc.perform(post("/v4/auth/refresh/admin").contentType("application/json").content(pair))
				.andExpect(status().isOk()).andExpect(jsonPath("$.Success").value(true));
		// the stored pair now holds the new access token: the old one is stale
		mvc.perform(post("/v4/auth/refresh/admin").contentType("application/json").content(pair))
				.andExpect(status().isUnauthorized()).andExpect(jsonPath("$.Success").value(false));
	}

	@Test
	public void refreshReadsTheCookieAndLogoutClearsIt() throws Exception {
		// The form login takes id and password as request parameters, not as JSON.
		String body = mvc.perform(post("/v4/auth").param("id", "admin").param("password", "admin1234"))
				.andReturn().getResponse().getContentAsString();
		JsonObject tokens = JsonParser.parseString(body).getAsJsonObject();
		Cookie access = new Cookie("accessToken", tokens.get("accessToken").getAsString());
		String refreshToken = tokens.get("refreshToken").getAsString();
		// This refresh takes the access token from the cookie and the refresh token from a
		// parameter, and on success it sets a new accessToken cookie.
		mvc.perform(post("/v4/auth/refresh").cookie(access).param("refreshToken", refreshToken))
				.andExpect(jsonPath("$.Success").value(true)).andExpect(cookie().exists("accessToken"));
		// Sending the stale cookie again still gives 200, but Success is false, unlike the admin
		// variant, which answers 401.
		mvc.perform(post("/v4/auth/refresh").cookie(access).param("refreshToken", refreshToken))
				.andExpect(status().isOk()).andExpect(jsonPath("$.Success").value(false));
		// Logout clears the cookie by setting its max age to 0.
		mvc.perform(get("/v4/auth/logout/success").cookie(access))
				.andExpect(status().isOk()).andExpect(cookie().maxAge("accessToken", 0));
	}
}
