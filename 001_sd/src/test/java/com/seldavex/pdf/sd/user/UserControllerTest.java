/*
 * Tests user management over /v4/user. As the admin, it creates, lists, patches and deletes users;
 * as a REGISTERED user, it edits the user's own account and is refused on admin endpoints. The
 * create helper makes a user and then finds it through a name search, returning its numeric id,
 * which the path-based calls take instead of the login userId.
 */
package com.seldavex.pdf.sd.user;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.gson.JsonParser;
import com.seldavex.pdf.sd.ServerContextTest;

/**
 * The admin's user management and a registered user's own account.
 */
public class UserControllerTest extends ServerContextTest {
	private static final String JSON = "application/json; charset=UTF-8";

	/**
	 * Adds the given Authorization value and the UTF-8 JSON content type to any request builder.
	 */
	private static MockHttpServletRequestBuilder as(String auth, MockHttpServletRequestBuilder request) {
		return request.header("Authorization", auth).contentType(JSON);
	}

	private String create(String userId, String password) throws Exception {
		// Every user created here gets the name "N " plus its userId, so the search below matches
		// exactly one user.
		mvc.perform(as(auth, post("/v4/user")).content("{\"userId\":\"" + userId + "\",\"password\":\"" + password
				+ "\",\"name\":\"N " + userId + "\",\"type\":\"REGISTERED\"}")).andExpect(status().isCreated());
		String body = mvc.perform(as(auth, get("/v4/user")).param("search", "N " + userId).param("listingCount", "10"))
				.andExpect(jsonPath("$.pageInfo.totalCount").value("1")).andReturn().getResponse().getContentAsString();
		// The returned value is the id field of the resource, not the login userId.
		return JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("resources").get(0).getAsJsonObject().get("id").getAsString();
	}

	@Test
	public void adminCreatesListsEditsAndDeletesUsers() throws Exception {
		String id = create("ann", "pw1");
		// A second user with the same userId fails with a 5xx answer, while a user without a
		// password is rejected with 400.
		mvc.perform(as(auth, post("/v4/user")).content("{\"userId\":\"ann\",\"password\":\"x\"}")).andExpect(status().is5xxServerError());
		mvc.perform(as(auth, post("/v4/user")).content("{\"userId\":\"nopw\"}")).andExpect(status().isBadRequest());
		// Filtering by type ADMIN finds the seed admin first, on a single page of at most 10
		// users.
		mvc.perform(as(auth, get("/v4/user")).param("type", "ADMIN").param("listingCount", "10"))
				.andExpect(jsonPath("$.resources[0].userId").value("admin")).andExpect(jsonPath("$.pageInfo.totalPage").value("1"));
		mvc.perform(as(auth, patch("/v4/user/" + id)).content("{\"name\":\"Anna\"}")).andExpect(status().isNoContent());
		// POST to /{id}/patch behaves like PATCH, and each call changes only the fields it sends:
		// the name set before survives the email patch.
		mvc.perform(as(auth, post("/v4/user/" + id + "/patch")).content("{\"email\":\"a@x\"}")).andExpect(status().isNoContent());
		mvc.perform(as(auth, get("/v4/user/" + id))).andExpect(jsonPath("$.name").value("Anna")).andExpect(jsonPath("$.email").value("a@x"));
		// The delete body is a JSON array of ids; POST /v4/user/delete below accepts the same
		// array.
		mvc.perform(as(auth, delete("/v4/user")).content("[\"" + id + "\"]")).andExpect(status().isNoContent());
		mvc.perform(as(auth, get("/v4/user/" + id))).andExpect(status().isNotFound());
		String other = create("ben", "pw");
		mvc.perform(as(auth, post("/v4/user/delete")).content("[\"" + other + "\"]")).andExpect(status().isNoContent());
	}

	@Test
	public void aRegisteredUserEditsOnlyThemselfAndIsRefusedOnAdminEndpoints() throws Exception {
		String id = create("cid", "old");
		String cid = token("cid", "old");
		// The user edits its own account through the alias me; GET me also reports an ip field.
		mvc.perform(as(cid, patch("/v4/user/me")).content("{\"name\":\"Cid\"}")).andExpect(status().isNoContent());
		mvc.perform(as(cid, get("/v4/user/me"))).andExpect(jsonPath("$.name").value("Cid")).andExpect(jsonPath("$.ip").exists());
		// Raising its own type to ADMIN is refused with 403, yet sending its current type
		// REGISTERED on its own id is accepted.
		mvc.perform(as(cid, patch("/v4/user/me")).content("{\"type\":\"ADMIN\"}")).andExpect(status().isForbidden());
		mvc.perform(as(cid, post("/v4/user/" + id + "/patch")).content("{\"name\":\"C\",\"type\":\"REGISTERED\"}")).andExpect(status().isNoContent());
		mvc.perform(as(cid, post("/v4/user/me/patch")).content("{\"password\":\"new\"}")).andExpect(status().isNoContent());
		// After the change through me/patch, /v4/user/password answers 200 for the current
		// password "new" and 400 for the former "old".
		mvc.perform(as(cid, post("/v4/user/password")).content("{\"password\":\"new\"}")).andExpect(status().isOk());
		mvc.perform(as(cid, post("/v4/user/password")).content("{\"password\":\"old\"}")).andExpect(status().isBadRequest());
		// Logging in with the new password proves the change took effect.
		String fresh = token("cid", "new");
		// Creating users, deleting users and patching another user by id are all refused with 403
		// for this registered user.
		mvc.perform(as(fresh, post("/v4/user")).content("{\"userId\":\"x\",\"password\":\"x\"}")).andExpect(status().isForbidden());
		mvc.perform(as(fresh, delete("/v4/user")).content("[\"" + id + "\"]")).andExpect(status().isForbidden());
		mvc.perform(as(fresh, patch("/v4/user/1")).content("{\"type\":\"REGISTERED\"}")).andExpect(status().isForbidden());
	}
}
