package com.seldavex.pdf.sd.restapi.auth;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;

import com.seldavex.pdf.sd.ServerContextTest;

public class AuthControllerTest extends ServerContextTest {
	@Test
	public void seedAdminLogsInAndReachesAdminOnlyEndpoints() throws Exception {
		mvc.perform(get("/v4/user").header("Authorization", "Bearer " + adminToken()))
				.andExpect(status().isOk());
	}

	@Test
	public void wrongPasswordOrNoTokenIsRefused() throws Exception {
		mvc.perform(post("/v4/auth").param("id", "admin").param("password", "wrong"))
				.andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("BEP401000"));
		mvc.perform(get("/v4/user")).andExpect(status().isForbidden());
	}
}
