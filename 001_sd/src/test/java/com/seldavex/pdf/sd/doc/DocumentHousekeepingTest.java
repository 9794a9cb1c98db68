/*
 * Drives the document REST endpoints through MockMvc against the server context inherited from
 * ServerContextTest, checking that deletes, property patches, footprints, action logs, external
 * registrations, open limits and cache tools take effect on later calls. Most tests register a
 * fresh copy of the DocumentViewTest sample through upload, which posts it as a multipart part and
 * expects 201 Created. Requests built with as carry a JSON content type on top of what the
 * parent's version adds. Counts and open limits are written on the serial executor, so tests that
 * read them call awaitSerialUpdates between the write and the read. Config properties changed by a
 * test are set back in a finally block, so later tests see the default again.
 */
package com.seldavex.pdf.sd.doc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.seldavex.common.env.Config;
import com.seldavex.pdf.sd.ServerContextTest;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.sun.net.httpserver.HttpServer;

/**
 * Housekeeping of registered documents: delete, admin list, properties, footprint, action log, external
 * resources, open limits, cache tools and the agent download.
 */
public class DocumentHousekeepingTest extends ServerContextTest {
	/** As the seed admin, with a JSON body. */
	@Override
	protected MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request) {
		// Every request routed through as in this class carries Content-Type application/json,
		// including those that send no body at all.
		return super.as(request).contentType(MediaType.APPLICATION_JSON);
	}

	private String upload(String... fields) throws Exception {
		MockHttpServletRequestBuilder request = fileUpload("/v4/documents")
				.file(new MockMultipartFile("pdf", "sample.pdf", null, DocumentViewTest.samplePdf(null)));
		// Fields come as name/value pairs: upload("maxCount", "1") adds the request parameter
		// maxCount=1, and an odd number of arguments throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < fields.length; i += 2) {
			request.param(fields[i], fields[i + 1]);
		}
		// Authorises with the inherited auth header rather than through as, so the multipart
		// content type set by fileUpload is not replaced by JSON, and fails the test unless the
		// status is 201 Created.
		return id(mvc.perform(request.header("Authorization", auth)).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
	}

	/** Counts and open limits are written one after another on this executor: waits for those queued so far. */
	private void awaitSerialUpdates() throws Exception {
		// This works only if the executor runs one task at a time in submission order, because
		// then the empty task finishes after every update queued before it. The 30 second bound
		// makes get throw TimeoutException and fail the test instead of hanging.
		context.getBean("sdSerialExec", AsyncTaskExecutor.class).submit(() -> { }).get(30, TimeUnit.SECONDS);
	}

	private PdfResourceManager manager() {
		return context.getBean(PdfResourceManager.class);
	}

	@Test
	public void deleteRemovesTheDocumentAndItsFileAndIsInItsHistory() throws Exception {
		String id = upload();
		// The stored file is resolved before the delete, because afterwards the id is no longer
		// found.
		File file = manager().fetchWithStreamdocsId(id).resource();
		// A delete limited to temporary documents is refused with 400 for this regularly uploaded
		// one, and the file must still be on disk afterwards.
		mvc.perform(as(delete("/v4/documents/" + id).param("temporaryOnly", "true"))).andExpect(status().isBadRequest());
		assertTrue(file.isFile());
		// The POST .../delete form performs the actual delete and answers 204 No Content, after
		// which both the id and the file are gone.
		mvc.perform(as(post("/v4/documents/" + id + "/delete"))).andExpect(status().isNoContent());
		mvc.perform(as(get("/v4/documents/" + id))).andExpect(status().isNotFound());
		assertFalse(file.exists());
		// The footprint stays readable after deletion; entry 0 is the upload, so the delete is the
		// second entry.
		mvc.perform(as(get("/v4/documents/" + id + "/footprint"))).andExpect(jsonPath("$[1].action").value("DELETE"));
	}

	@Test
	public void adminListShowsDocumentsWithNameInStatisticsAndRefusesPlainUsers() throws Exception {
		String id = upload("docName", "listed");
		mvc.perform(as(get("/v4/documents/" + id))).andExpect(status().isOk());
		// The GET above counts as a download and its count is written on the serial executor;
		// without this wait downCount could still read 0.
		awaitSerialUpdates();
		// The search term matches the docName given at upload, so exactly one document is
		// expected, with its statistics row attached.
		mvc.perform(as(get("/v4/documents/admin").param("listingCount", "10").param("pageIndex", "0").param("search", "listed")
				.param("orderBy", "createdAt").param("deleted", "false").param("includeStatistics", "true")))
				.andExpect(jsonPath("$.pageInfo.totalCount").value("1"))
				.andExpect(jsonPath("$.resources[0].pdf.streamdocsId").value(id))
				.andExpect(jsonPath("$.resources[0].statistic.docName").value("listed"))
				.andExpect(jsonPath("$.resources[0].statistic.downCount").value("1"));
		// a document not opened yet has no statistics rows and is listed all the same
		String unopened = upload("docName", "unopened");
		// Only search and statistics parameters are given here; ordering and the deleted filter
		// are left to their defaults.
		mvc.perform(as(get("/v4/documents/admin").param("listingCount", "10").param("pageIndex", "0").param("search", "unopened")
				.param("includeStatistics", "true"))).andExpect(jsonPath("$.pageInfo.totalCount").value("1"))
				.andExpect(jsonPath("$.resources[0].pdf.streamdocsId").value(unopened));

		// Creates a USER-type account through the admin, then calls the admin list with that
		// account's token instead of as, expecting 403 Forbidden.
		mvc.perform(as(post("/v4/user")).content("{\"userId\":\"plain\",\"password\":\"plain1234\",\"type\":\"USER\"}"))
				.andExpect(status().isCreated());
		mvc.perform(get("/v4/documents/admin").param("listingCount", "10").param("pageIndex", "0").header("Authorization", token("plain", "plain1234")))
				.andExpect(status().isForbidden());
	}

	@Test
	public void patchedPropertiesAreSeenByLaterCalls() throws Exception {
		String id = upload();
		String path = "/v4/documents/" + id;
		// With download turned off, both the plain document GET and the tsa endpoint answer 403,
		// even for the admin.
		mvc.perform(as(patch(path + "/authorize")).content("{\"download\":false}")).andExpect(status().isOk());
		mvc.perform(as(get(path))).andExpect(status().isForbidden());
		mvc.perform(as(get(path + "/tsa"))).andExpect(status().isForbidden());
		// A lifespan of 3d reads back from the admin list as remainingDay 2 right after it is set.
		mvc.perform(as(patch(path + "/lifespan")).content("{\"lifespan\":\"3d\"}")).andExpect(status().isOk());
		// The POST .../docname/patch form is accepted like the PATCH calls; the new name is what
		// the later search finds.
		mvc.perform(as(post(path + "/docname/patch")).content("{\"docName\":\"renamed\"}")).andExpect(status().isOk());
		mvc.perform(as(patch(path + "/description")).content("{\"description\":\"about\"}")).andExpect(status().isOk());
		// An unknown property path with an empty body gets 400 instead of being ignored.
		mvc.perform(as(patch(path + "/colour")).content("{}")).andExpect(status().isBadRequest());
		// The listing shows every patched value at once; print was never patched and stays true,
		// so the download patch changed only its own flag.
		mvc.perform(as(get("/v4/documents/admin").param("listingCount", "10").param("pageIndex", "0").param("search", "renamed")))
				.andExpect(jsonPath("$.resources[0].pdf.description").value("about"))
				.andExpect(jsonPath("$.resources[0].validity.remainingDay").value("2"))
				.andExpect(jsonPath("$.resources[0].auth.download").value(false))
				.andExpect(jsonPath("$.resources[0].auth.print").value(true));
	}

	@Test
	public void footprintListsUploadThenOpen() throws Exception {
		String path = "/v4/documents/" + upload() + "/footprint";
		// A desktop Chrome user-agent string is classified as CHROME, and the userId comes from
		// the admin credentials that as attaches.
		mvc.perform(as(post(path)).content("{\"action\":\"OPEN\"}").header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
				+ "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")).andExpect(status().isCreated()).andExpect(jsonPath("$.userId").value("admin"))
				.andExpect(jsonPath("$.browser").value("CHROME"));
		// Entries come back in order of occurrence: the upload logged at registration, then the
		// posted OPEN.
		mvc.perform(as(get(path))).andExpect(jsonPath("$[0].action").value("UPLOAD")).andExpect(jsonPath("$[1].action").value("OPEN"));
	}

	@Test
	public void secondActionLogSaveReplacesTheFirst() throws Exception {
		String path = "/v4/documents/" + upload();
		// The PUT and the POST .../put forms write to the same slot for user u1.
		mvc.perform(as(put(path + "/action-log/u1")).content("{\"annots\":[1],\"fields\":[]}")).andExpect(status().isOk());
		mvc.perform(as(post(path + "/action-log/u1/put")).content("{\"annots\":[2],\"fields\":[]}")).andExpect(status().isOk());
		// The action log is delivered inside the document JSON for the given userId; the missing
		// [1] proves the first save was replaced, not merged.
		mvc.perform(as(get(path + "/document").param("userId", "u1")))
				.andExpect(content().string(containsString("{\"annots\":[2],\"fields\":[]}")))
				.andExpect(content().string(not(containsString("[1]"))));
	}

	@Test
	public void externalResourceIsRegisteredOnceFromFileOrHttp() throws Exception {
		File pdf = File.createTempFile("external", ".pdf");
		Files.write(pdf.toPath(), DocumentViewTest.samplePdf(null));
		// The external resource is named by a file: URI pointing at a temporary copy of the
		// sample.
		String json = "{\"externalResource\":\"" + pdf.toURI() + "\"}";
		// The first registration answers 201; the identical body then answers 200 with the same
		// streamdocsId instead of creating a second document.
		String id = id(mvc.perform(as(post("/v4/documents/external-resources")).content(json))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
		mvc.perform(as(post("/v4/documents/external-resources")).content(json)).andExpect(status().isOk()).andExpect(jsonPath("$.streamdocsId").value(id));
		// The exchange path takes the URI string encoded as URL-safe Base64, which keeps / and +
		// out of the path segment, and resolves to the id already registered.
		String exchange = Base64.getUrlEncoder().encodeToString(pdf.toURI().toString().getBytes(StandardCharsets.UTF_8));
		mvc.perform(as(get("/v4/documents/" + exchange + "/exchange"))).andExpect(jsonPath("$.streamdocsId").value(id));

		// Port 0 lets the system pick a free port on the loopback address, which
		// getAddress().getPort() reads back for the request URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/remote.pdf", http -> {
			byte[] bytes = Files.readAllBytes(pdf.toPath());
			// The exact length is sent as Content-Length before the body is written, and closing
			// the stream ends the exchange.
			http.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = http.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			// The HTTP source is new to the server, so it is created with 201, and its givenName
			// is expected to be remote.pdf, the last segment of the URL.
			mvc.perform(as(post("/v4/documents/external-resources"))
					.content("{\"externalResource\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/remote.pdf\"}"))
					.andExpect(status().isCreated()).andExpect(jsonPath("$.givenName").value("remote.pdf"));
		} finally {
			// stop(0) in finally releases the port even when an expectation fails.
			server.stop(0);
		}
	}

	@Test
	public void opensPastTheMaxCountAreRefused() throws Exception {
		// A maxCount of 1 allows a single open of the /document view.
		String path = "/v4/documents/" + upload("maxCount", "1") + "/document";
		// Sent without credentials, so the open limit applies to this request.
		mvc.perform(get(path)).andExpect(status().isOk());
		// The first open is counted on the serial executor; waiting makes the second request see a
		// count of 1.
		awaitSerialUpdates();
		// 406 Not Acceptable marks the exhausted limit.
		mvc.perform(get(path)).andExpect(status().isNotAcceptable());
		// The admin still opens the document after the limit is reached.
		mvc.perform(as(get(path))).andExpect(status().isOk());
	}

	@Test
	public void clearEmptiesTheCacheAndRecacheBuildsItAgain() throws Exception {
		String id = upload();
		// Viewing the document writes document.json into its cache directory, which the next line
		// locates.
		mvc.perform(as(get("/v4/documents/" + id + "/document"))).andExpect(status().isOk());
		File document = new File(manager().fetchWithStreamdocsId(id).cacheDir(false), "document.json");
		assertTrue(document.isFile());
		// tool/clear removes the whole cache directory, not only the file.
		mvc.perform(as(get("/v4/documents/" + id + "/tool/clear"))).andExpect(status().isNoContent());
		assertFalse(document.getParentFile().exists());
		// With caching range mode quick the recache builds the cache again; the finally block sets
		// it back to none.
		Config.setProperty("com.seldavex.pdf.common.event.caching.range.mode", "quick");
		try {
			// Recache answers 204 before the cache exists, so the loop polls up to 300 times at
			// 100 ms, about 30 seconds, for document.json to reappear.
			mvc.perform(as(put("/v4/documents/" + id + "/tool/recache"))).andExpect(status().isNoContent());
			for (int i = 0; i < 300 && !document.isFile(); i++) {
				Thread.sleep(100);
			}
		} finally {
			Config.setProperty("com.seldavex.pdf.common.event.caching.range.mode", "none");
		}
		assertTrue(document.isFile());
	}

	@Test
	public void agentDownloadServesTheFileTheSettingsName() throws Exception {
		// The installer must exist under the static download directory with the file name the
		// settings give before the endpoint can serve it; mkdirs covers a fresh home directory.
		File dir = new File(StreamdocsSettings.staticDownloadResourceDir());
		dir.mkdirs();
		Files.write(new File(dir, StreamdocsSettings.modernSdAgentPath()).toPath(), "installer".getBytes(StandardCharsets.UTF_8));
		// The body is the written bytes, and Content-Disposition carries the display name from the
		// settings rather than the stored path.
		mvc.perform(get("/v4/resources/sdagent-modern")).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", containsString(StreamdocsSettings.modernSdAgentName())))
				.andExpect(content().string("installer"));
		// An agent name with no mapping gives 404.
		mvc.perform(get("/v4/resources/sdagent-unknown")).andExpect(status().isNotFound());
	}
}
