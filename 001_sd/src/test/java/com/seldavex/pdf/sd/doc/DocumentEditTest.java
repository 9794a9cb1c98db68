package com.seldavex.pdf.sd.doc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.seldavex.common.env.Config;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.ServerContextTest;
import com.seldavex.pdf.sd.ef.EmbeddedFileService;

/**
 * Editing documents through the started context: changes, forms, attachments, watermarks,
 * calculation scripts and an encrypted document's viewer calls; the engine is stubs/bin/pdfio.
 */
public class DocumentEditTest extends ServerContextTest {
	/**
	 * Three pages with text, a text field "name" = "Alice" on page 0, "hello.txt" attached to the
	 * document and "page.txt" to page 1; encrypted when a password is given.
	 */
	static byte[] formPdf(String userPassword) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (int i = 0; i < 3; i++) {
				addTextPage(doc, "Page " + (i + 1));
			}
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("Helv"), helvetica);
			form.setDefaultResources(resources);
			PDTextField name = new PDTextField(form);
			name.setPartialName("name");
			name.setDefaultAppearance("/Helv 12 Tf 0 g");
			form.getFields().add(name);
			PDAnnotationWidget widget = name.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(72, 700, 200, 20));
			widget.setPage(doc.getPage(0));
			doc.getPage(0).getAnnotations().add(widget);
			name.setValue("Alice");
			PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
			files.setNames(Collections.singletonMap("hello.txt", file(doc, "hello.txt", "hello attachment")));
			names.setEmbeddedFiles(files);
			doc.getDocumentCatalog().setNames(names);
			PDAnnotationFileAttachment attachment = new PDAnnotationFileAttachment();
			attachment.setFile(file(doc, "page.txt", "page two file"));
			attachment.setRectangle(new PDRectangle(100, 100, 20, 20));
			doc.getPage(1).getAnnotations().add(attachment);
			if (userPassword != null) {
				doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static PDComplexFileSpecification file(PDDocument doc, String name, String text) throws Exception {
		PDEmbeddedFile file = new PDEmbeddedFile(doc, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		file.setSubtype("text/plain");
		PDComplexFileSpecification spec = new PDComplexFileSpecification();
		spec.setFile(name);
		spec.setEmbeddedFile(file);
		return spec;
	}

	private String upload(byte[] bytes, String password) throws Exception {
		MockHttpServletRequestBuilder request = fileUpload("/v4/documents").file(new MockMultipartFile("pdf", "form.pdf", null, bytes));
		if (password != null) {
			request.param("password", password);
		}
		String body = mvc.perform(as(request)).andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
		return "/v4/documents/" + id(body);
	}

	@Test
	public void savedChangesMakeANewVersionAndATemporaryCopyKeepsTheOriginal() throws Exception {
		String pdf = upload(formPdf(null), null);
		mvc.perform(json(put(pdf + "/changes"), "{\"annot\":[{\"pageIndex\":2,\"annots\":[{\"type\":\"Text\",\"rect\":[100,600,120,620],"
				+ "\"attributes\":{\"Contents\":\"Saved note\"}}]}],\"acroform\":[{\"name\":\"name\",\"V\":\"Dave\"}]}"))
				.andExpect(status().isNoContent());
		mvc.perform(as(get(pdf + "/annotations/2"))).andExpect(jsonPath("$.annots[0].attributes.Contents").value("Saved note"));
		mvc.perform(as(get(pdf + "/acroform-fields"))).andExpect(jsonPath("$[0].V").value("Dave"));

		String body = mvc.perform(json(post(pdf + "/changes"), "{\"acroform\":[{\"name\":\"name\",\"V\":\"Temp\"}]}"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
		String temp = "/v4/documents/" + id(body);
		mvc.perform(as(get(temp + "/acroform-fields"))).andExpect(jsonPath("$[0].V").value("Temp"));
		mvc.perform(as(get(pdf + "/acroform-fields"))).andExpect(jsonPath("$[0].V").value("Dave"));
	}

	@Test
	public void formFieldsGoOutAsXfdfComeBackAndFlatten() throws Exception {
		String pdf = upload(formPdf(null), null);
		mvc.perform(as(get(pdf + "/acroform-fields/xfdf"))).andExpect(content().string(containsString("<value>Alice</value>")));
		mvc.perform(as(patch(pdf + "/acroform-fields/xfdf")).contentType(MediaType.APPLICATION_XML)
				.content("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><fields><field name=\"name\"><value>Bob</value></field></fields></xfdf>"))
				.andExpect(status().isNoContent());
		mvc.perform(as(get(pdf + "/acroform-fields"))).andExpect(jsonPath("$[0].V").value("Bob"));
		mvc.perform(json(put(pdf + "/acroform-fields/flatten"), "{\"task\":\"flatten\"}")).andExpect(status().isNoContent());
		mvc.perform(as(get(pdf + "/acroform-fields"))).andExpect(content().string("[]"));
		mvc.perform(as(get(pdf + "/texts/0")).accept("text/plain")).andExpect(content().string(containsString("Bob")));
	}

	@Test
	public void attachmentsAreListedDownloadedAddedAndRemoved() throws Exception {
		String pdf = upload(formPdf(null), null);
		JsonArray list = JsonParser.parseString(mvc.perform(as(get(pdf + "/embedded-files"))).andReturn().getResponse().getContentAsString()).getAsJsonArray();
		assertEquals(2, list.size());
		String doc = list.get(0).getAsJsonObject().get("oid").getAsString(), page = list.get(1).getAsJsonObject().get("oid").getAsString();
		mvc.perform(as(get(pdf + "/embedded-files/" + doc))).andExpect(content().string("hello attachment"));
		mvc.perform(as(get(pdf + "/1/embedded-files/" + page))).andExpect(content().string("page two file"));

		mvc.perform(as(fileUpload(pdf + "/embedded-files").file(new MockMultipartFile("embeddedFile", "new.csv", null, "a,b".getBytes(StandardCharsets.UTF_8)))
				.param("creationDate", "D:20240102030405Z"))).andExpect(status().isCreated());
		mvc.perform(as(get(pdf + "/embedded-files"))).andExpect(jsonPath("$.length()").value(3))
				.andExpect(jsonPath("$[1].name").value("new.csv")).andExpect(jsonPath("$[1].creationDate").value(containsString("D:20240102030405")));
		mvc.perform(as(delete(pdf + "/embedded-files/" + doc))).andExpect(status().isNoContent());
		mvc.perform(as(delete(pdf + "/1/embedded-files/" + page))).andExpect(status().isNoContent());
		mvc.perform(as(get(pdf + "/embedded-files"))).andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].name").value("new.csv"));

		// a recache makes the list again instead of giving the cached one
		EmbeddedFileService files = context.getBean(EmbeddedFileService.class);
		PdfResource resource = context.getBean(PdfResourceManager.class).fetchWithStreamdocsId(pdf.substring(pdf.lastIndexOf('/') + 1));
		Files.write(files.findEmbeddedFileList(resource).toPath(), "[]".getBytes(StandardCharsets.UTF_8));
		String fresh = new String(Files.readAllBytes(files.extractEmbeddedFileList(resource, true).toPath()), StandardCharsets.UTF_8);
		assertEquals(1, JsonParser.parseString(fresh).getAsJsonArray().size());
	}

	@Test
	public void watermarkPreviewsArePngsAndTheFilePreferenceStampsUploads() throws Exception {
		String watermark = "[{\"type\":\"text\",\"text\":\"STAMPED\",\"font-size\":40,\"color\":\"#ff0000\",\"opacity\":40,\"align\":4}]";
		String pdf = upload(formPdf(null), null);
		for (String path : new String[] {pdf + "/watermark/render/0/1", "/v4/documents/watermark/render/0/1"}) {
			byte[] png = mvc.perform(json(post(path), "{\"watermark\":" + watermark + "}")).andExpect(status().isOk())
					.andReturn().getResponse().getContentAsByteArray();
			// the first byte is replaced by 1 for the viewer
			assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
		}
		String preference = "{\"type\":\"FILE\",\"enabled\":%s,\"json\":" + new com.google.gson.JsonPrimitive(watermark) + "}";
		mvc.perform(json(put("/v4/preference/watermark"), String.format(preference, "true"))).andExpect(status().isOk());
		try {
			String stamped = upload(formPdf(null), null);
			mvc.perform(as(get(stamped + "/texts/1")).accept("text/plain")).andExpect(content().string(containsString("STAMPED")));
		} finally {
			mvc.perform(json(put("/v4/preference/watermark"), String.format(preference, "false"))).andExpect(status().isOk());
		}
		mvc.perform(as(get(pdf + "/texts/1")).accept("text/plain")).andExpect(content().string(not(containsString("STAMPED"))));
	}

	@Test
	public void watermarkPreferenceFollowsTheCacheDirSettingAndAFailedWriteLeavesItUsable() throws Exception {
		String key = "com.seldavex.watermark.cache.root.dir", setting = Config.getProperty(key);
		String preference = "{\"type\":\"SCREEN\",\"enabled\":false,\"json\":\"[]\"}";
		File root = Files.createTempDirectory("watermark").toFile();
		mvc.perform(as(get("/v4/preference/watermark").param("type", "SCREEN"))).andExpect(status().isOk());
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			Config.setProperty(key, new File(root, "cache").getPath());
			mvc.perform(json(put("/v4/preference/watermark"), preference)).andExpect(status().isOk());
			assertTrue(new File(root, "screen.json").isFile());
			// the folder goes away, so the next write cannot open its file
			FileUtils.deleteDirectory(root);
			mvc.perform(json(put("/v4/preference/watermark"), preference)).andExpect(status().is5xxServerError());
			root.mkdirs();
			// another request thread is not kept waiting by the failed write
			assertEquals(200, (int) other.submit(() -> mvc.perform(json(put("/v4/preference/watermark"), preference))
					.andReturn().getResponse().getStatus()).get(30, TimeUnit.SECONDS));
		} finally {
			other.shutdownNow();
			Config.setProperty(key, setting);
		}
		mvc.perform(as(get("/v4/preference/watermark").param("type", "SCREEN"))).andExpect(status().isOk());
	}

	@Test
	public void calculationScriptsAreKeptPerUserAndNeedAName() throws Exception {
		String scripts = "/v4/documents/calculation-scripts";
		String userId = JsonParser.parseString(mvc.perform(as(get("/v4/user/me"))).andReturn().getResponse().getContentAsString())
				.getAsJsonObject().get("id").getAsString();
		String id = JsonParser.parseString(mvc.perform(json(post(scripts), "{\"name\":\"sum\",\"body\":\"event.value = 1;\"}"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).getAsJsonObject().get("id").getAsString();
		mvc.perform(json(put(scripts + "/" + id), "{\"name\":\"sum2\",\"body\":\"event.value = 2;\"}")).andExpect(status().isNoContent());
		mvc.perform(as(get(scripts).param("userId", userId))).andExpect(jsonPath("$[0].name").value("sum2"));
		mvc.perform(json(post(scripts), "{\"name\":\"\",\"body\":\"x\"}")).andExpect(status().isBadRequest());
		mvc.perform(as(delete(scripts + "/" + id))).andExpect(status().isNoContent());
		mvc.perform(as(delete(scripts + "/" + id))).andExpect(status().isNotFound());
	}

	@Test
	public void encryptedDocumentIsReadWithTheCookieOrHeaderOfItsPassword() throws Exception {
		String pdf = upload(formPdf("secret"), null);
		mvc.perform(as(get(pdf + "/texts/1"))).andExpect(status().isBadRequest());
		String key = pdf.substring(pdf.lastIndexOf('/') + 1, pdf.lastIndexOf('/') + 17);
		Cookie cookie = mvc.perform(as(post(pdf + "/auth")).content(DocumentViewTest.passwordBody(key, "secret"))).andExpect(status().isOk())
				.andReturn().getResponse().getCookie("docAuthToken");
		mvc.perform(as(get(pdf + "/texts/1")).cookie(cookie)).andExpect(jsonPath("$.text").value("Page 2"));
		mvc.perform(as(get(pdf + "/document")).cookie(cookie)).andExpect(status().isOk());
		mvc.perform(as(get(pdf + "/texts/2")).header("x-sd-op", "secret")).andExpect(jsonPath("$.text").value("Page 3"));
		String given = upload(formPdf("secret"), "secret");
		mvc.perform(as(get(given + "/texts/0"))).andExpect(status().isOk());
	}
}
