package com.seldavex.pdf.sd.restapi;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.seldavex.common.env.Config;
import com.seldavex.pdf.sd.ServerContextTest;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;

import ch.qos.logback.classic.LoggerContext;

/**
 * The endpoints of the admin pages: settings, connectivities, licence, logs, monitor, statistics,
 * address search and secure ids.
 */
public class AdminEndpointsTest extends ServerContextTest {
	private static final String JSON = "application/json; charset=UTF-8";
	private String token;

	@Autowired
	private SdRestConverters converters;

	@Before
	public void logIn() throws Exception {
		token = auth.substring("Bearer ".length());
	}

	private JsonElement json(MockHttpServletRequestBuilder request) throws Exception {
		return JsonParser.parseString(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	/** Uploads a one-page PDF and gives its streamdocsId. */
	private String upload(String name) throws Exception {
		return upload(name, onePagePdf());
	}

	@Test
	public void preferencesAreSavedAndReadBack() throws Exception {
		mvc.perform(as(post("/v4/preference/view")).contentType(JSON).content("[{\"key\":\"a\",\"value\":\"b\"}]")).andExpect(status().isOk());
		mvc.perform(get("/v4/preference/view")).andExpect(jsonPath("$[0].value").value("b"));
		mvc.perform(post("/v4/preference/view").contentType(JSON).content("[]")).andExpect(status().isForbidden());
		mvc.perform(as(delete("/v4/preference/view/all"))).andExpect(status().isNoContent());
		mvc.perform(get("/v4/preference/view")).andExpect(content().string("[]"));
		mvc.perform(as(post("/v4/preference/view/all/delete"))).andExpect(status().isNoContent());
		try {
			mvc.perform(as(put("/v4/preference/watermark")).contentType(JSON).content("{\"type\":\"SCREEN\",\"json\":\"[{}]\"}"))
					.andExpect(jsonPath("$.user").value("Administrator"));
			mvc.perform(get("/v4/preference/watermark").param("type", "SCREEN")).andExpect(jsonPath("$.json").value("[{}]"));
			mvc.perform(as(get("/v4/config"))).andExpect(jsonPath("$.watermark.json").value("[{}]")).andExpect(jsonPath("$.env.isDemo").value(true));
		} finally {
			mvc.perform(as(post("/v4/preference/watermark/put")).contentType(JSON).content("{\"type\":\"SCREEN\",\"json\":\"[]\"}"))
					.andExpect(status().isOk());
		}
	}

	@Test
	public void connectivitiesAreKeptWithoutTheirSecrets() throws Exception {
		mvc.perform(as(fileUpload("/v4/connectivities").param("alias", "sftp1").param("hostname", "127.0.0.1").param("port", "22")
				.param("authtype", "account").param("user", "u").param("password", "p")))
				.andExpect(status().isCreated()).andExpect(jsonPath("$.password").doesNotExist());
		mvc.perform(as(fileUpload("/v4/connectivities/sftp1/put").param("alias", "sftp2").param("hostname", "localhost").param("port", "2222")))
				.andExpect(jsonPath("$.port").value(2222));
		mvc.perform(as(fileUpload("/v4/connectivities/sftp2/authentication/put")
				.file(new MockMultipartFile("certfile", "id_rsa", null, "KEY".getBytes(StandardCharsets.UTF_8)))
				.param("authtype", "cert").param("user", "k"))).andExpect(jsonPath("$.type").value("cert"));
		File certs = new File(StreamdocsUtils.connectivityCertsDir());
		assertEquals(1, certs.list().length);
		mvc.perform(as(get("/v4/connectivities"))).andExpect(jsonPath("$[*].alias", hasItem("sftp2"))).andExpect(jsonPath("$[*].certLocation").isEmpty());
		mvc.perform(as(fileUpload("/v4/connectivities").param("alias", "x").param("authtype", "bogus"))).andExpect(jsonPath("$.code").value("BEP400003"));
		mvc.perform(as(delete("/v4/connectivities/none"))).andExpect(status().isNotFound());
		mvc.perform(as(post("/v4/connectivities/sftp2/delete"))).andExpect(status().isNoContent());
		assertEquals(0, certs.list().length);
		mvc.perform(get("/v4/connectivities")).andExpect(status().isForbidden());
	}

	@Test
	public void theLicenceStaysDemoAndAnyCodeIsRefused() throws Exception {
		mvc.perform(post("/v4/license/info")).andExpect(jsonPath("$.tier").value("DEMO")).andExpect(jsonPath("$.register").isNotEmpty());
		mvc.perform(post("/v4/license/register").contentType(JSON).content("{\"license\":\"ABCD-1234\"}")).andExpect(jsonPath("$.code").value("BEP401003"));
		mvc.perform(post("/v4/license/register").contentType(JSON).content("{}")).andExpect(status().isBadRequest());
		mvc.perform(post("/v4/license/deactive")).andExpect(status().isOk());
		mvc.perform(post("/v4/license/info")).andExpect(jsonPath("$.tier").value("DEMO"));
	}

	@Test
	public void logFilesAreListedDownloadedAndDeleted() throws Exception {
		File root = new File(((LoggerContext) LoggerFactory.getILoggerFactory()).getProperty("SD_LOG_ROOT"));
		root.mkdirs();
		File log = new File(root, "admin-test.log");
		Files.write(log.toPath(), "line".getBytes(StandardCharsets.UTF_8));
		mvc.perform(get("/v4/logs")).andExpect(jsonPath("$.resources[*].name", hasItem("admin-test.log")));
		mvc.perform(get("/v4/logs/download").param("name", "admin-test.log").param("accessToken", token)).andExpect(content().string("line"));
		mvc.perform(get("/v4/logs/download").param("name", "admin-test.log").param("accessToken", "x")).andExpect(status().isUnauthorized());
		mvc.perform(get("/v4/logs/download").param("name", "../admin-test.log").param("accessToken", token)).andExpect(status().isNotFound());
		mvc.perform(post("/v4/logs/delete").contentType(JSON).content("{\"logNames\":[{\"name\":\"admin-test.log\"}]}")).andExpect(status().isNoContent());
		assertFalse(log.exists());
	}

	@Test
	public void monitorCountsViewsAndGivesSystemFigures() throws Exception {
		mvc.perform(get("/v4/monitor/ping")).andExpect(status().isOk());
		mvc.perform(get("/v4/monitor/summary")).andExpect(jsonPath("$.memTotal").isNotEmpty()).andExpect(jsonPath("$.cpuTotalCores").isNotEmpty());
		int views = Integer.parseInt(mvc.perform(get("/v4/monitor/view")).andReturn().getResponse().getContentAsString());
		mvc.perform(as(post("/v4/documents/" + upload("viewed.pdf") + "/auth")).content("{}")).andExpect(status().isOk());
		mvc.perform(get("/v4/monitor/view")).andExpect(content().string(String.valueOf(views + 1)));
		mvc.perform(get("/v4/monitor/session")).andExpect(status().isOk());
	}

	@Test
	public void statisticsCountOpensInTimeOrderWithTheirUser() throws Exception {
		long uploads = json(as(get("/v4/statistic/documents/register/increment"))).getAsJsonObject().get("totalUploadCount").getAsLong();
		long opens = json(as(get("/v4/statistic/documents/total").param("propertyName", "openCount"))).getAsLong();
		String id = upload("stats.pdf");
		// the server counts only the current hour: rows of two past hours across a month's end are put in as it writes them
		JdbcTemplate db = new JdbcTemplate(context.getBean(DataSource.class));
		for (LocalDateTime hour : new LocalDateTime[] {LocalDateTime.of(2025, 1, 31, 22, 0), LocalDateTime.of(2025, 2, 1, 3, 0)}) {
			db.update("insert into sd_time_document_statistics(yyyy, mm, dd, hh, n_timestamp, open_cnt, down_cnt, print_cnt, streamdocs_id)"
					+ " values (?, ?, ?, ?, ?, ?, 0, 0, ?)", hour.getYear(), hour.getMonthValue(), hour.getDayOfMonth(), hour.getHour(),
					Timestamp.valueOf(hour), hour.getDayOfMonth(), Long.valueOf(id));
		}
		for (int i = 0; i < 2; i++) {
			mvc.perform(as(get("/v4/documents/" + id + "/document"))).andExpect(status().isOk());
		}
		context.getBean("sdSerialExec", AsyncTaskExecutor.class).submit((Callable<Object>) () -> null).get();

		long start = LocalDateTime.of(2025, 1, 31, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		String range = "/v4/statistic/timezone/documents/" + id;
		mvc.perform(as(get(range + "/accumulated").param("startDate", "" + start).param("endDate", "" + (start + 2 * 86400000L))
				.param("periodUnit", "DAILY"))).andExpect(jsonPath("$.length()").value(2))
				.andExpect(jsonPath("$[0].openCount").value("31")).andExpect(jsonPath("$[1].openCount").value("32"));
		mvc.perform(as(get("/v4/statistic/timezone").param("startDate", "" + start).param("endDate", "" + (start + 86400000L + 4 * 3600000L))
				.param("periodUnit", "HOURLY"))).andExpect(jsonPath("$[22].openCount").value("31")).andExpect(jsonPath("$[27].hour").value("3"));
		mvc.perform(as(get("/v4/statistic/documents/total").param("propertyName", "openCount"))).andExpect(content().string("\"" + (opens + 34) + "\""));
		mvc.perform(as(get("/v4/statistic/documents/register/increment"))).andExpect(jsonPath("$.totalUploadCount").value("" + (uploads + 1)));
		mvc.perform(as(get("/v4/statistic/documents/top").param("type", "openCount").param("listingCount", "100")))
				.andExpect(jsonPath("$[?(@.docName == 'stats.pdf')].openCount", hasItem("34")));
		JsonArray opened = json(get("/v4/statistic/documents/histories").param("search", "stats.pdf").param("actions", "OPEN")
				.param("listingCount", "10")).getAsJsonObject().getAsJsonArray("resources");
		assertEquals(2, opened.size());
		assertEquals("admin", opened.get(0).getAsJsonObject().get("userId").getAsString());
		mvc.perform(as(get("/v4/statistic/system-usage").param("startDate", "" + start).param("endDate", "" + (start + 7200000L))
				.param("periodUnit", "HOURLY"))).andExpect(jsonPath("$.length()").value(2));
	}

	@Test
	public void addressesArePagedAndAnEmptyKeywordIsRefused() throws Exception {
		mvc.perform(get("/v4/address").param("keyword", "세종").param("countPerPage", "2").param("page", "2"))
				.andExpect(jsonPath("$.totalCount").value(3)).andExpect(jsonPath("$.addresses.length()").value(1))
				.andExpect(jsonPath("$.addresses[0].buildingName").value("경복궁"));
		mvc.perform(get("/v4/address").param("keyword", "").param("countPerPage", "2").param("page", "1"))
				.andExpect(jsonPath("$.code").value("BEP400003"));
		mvc.perform(get("/v4/address").param("keyword", "세종")).andExpect(status().isBadRequest());
	}

	@Test
	public void withSecureIdsDocumentsAreReachedByTheirEncryptedIdOnly() throws Exception {
		Config.setProperty(StreamdocsSettings.USE_SECURE_ID, "true");
		try {
			String secure = upload("secure.pdf");
			assertTrue(secure.length() > 23);
			// the dispatcher serves "/", so the servlet path the filter reads is the whole path
			String path = "/v4/documents/" + secure + "/document";
			mvc.perform(as(get(path).servletPath(path))).andExpect(status().isOk());
			path = "/v4/documents/" + converters.idBy(secure) + "/document";
			mvc.perform(as(get(path).servletPath(path))).andExpect(status().isNotFound());
		} finally {
			Config.setProperty(StreamdocsSettings.USE_SECURE_ID, "false");
		}
	}
}
