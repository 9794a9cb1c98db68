/*
 * Registers documents made by samplePdf or ImageIO and checks what the view endpoints return for
 * them: document info, downloads, page renderings, texts, outline, annotations, password checks
 * and fonts. samplePdf is shared with the other test classes of this package, which upload it as
 * their standard document. Page indices in the paths are 0-based, so /texts/1 and /annotations/1
 * refer to the second page. Tests that turn on secure ids restore the Config property in a finally
 * block.
 */
package com.seldavex.pdf.sd.doc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.gson.JsonParser;
import com.seldavex.common.env.Config;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.ServerContextTest;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.restapi.SdRestConverters;
import com.seldavex.pdf.sd.text.TextService;

/**
 * Registering documents and viewing them: each request runs the PDF engine (stubs/bin/pdfio) as the server does.
 */
public class DocumentViewTest extends ServerContextTest {
	/** Three A4 pages of text, a note on each page and an outline entry for each page; encrypted when a password is given. */
	static byte[] samplePdf(String userPassword) throws Exception {
		// The rectangle is x 100, y 600, 20 by 20 points. Titles and page texts count from 1 and
		// notes from 0, so page index 1 carries the text Page 2, Note 1 and the outline entry
		// Chapter 2 pointing at it.
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			for (int i = 0; i < 3; i++) {
				PDPage page = addTextPage(doc, "Page " + (i + 1) + " says hello. It is a test.");
				PDAnnotationText note = new PDAnnotationText();
				note.setRectangle(new PDRectangle(100, 600, 20, 20));
				note.setContents("Note " + i);
				page.getAnnotations().add(note);
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + (i + 1));
				PDPageFitDestination destination = new PDPageFitDestination();
				destination.setPage(page);
				item.setDestination(destination);
				outline.addLast(item);
			}
			if (userPassword != null) {
				// The owner password is fixed, and a default AccessPermission grants every
				// permission, so only the user password decides whether the document opens.
				doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	@Test
	public void uploadOfPdfOrImageRegistersDocumentsAndTwoFilesAreRefused() throws Exception {
		// The sample has three pages, reported as PageCount 3.
		String pdf = "/v4/documents/" + upload("sample.pdf", samplePdf(null));
		mvc.perform(as(get(pdf + "/document"))).andExpect(status().isOk())
				.andExpect(content().string(containsString("\"PageCount\":3")));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 300 by 200 image is accepted as an upload and becomes a one-page document.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		String image = "/v4/documents/" + upload("picture.png", png.toByteArray());
		mvc.perform(as(get(image + "/document"))).andExpect(content().string(containsString("\"PageCount\":1")));

		byte[] bytes = samplePdf(null);
		// Two parts under the same pdf field are refused with 400, so one upload registers one
		// file.
		mvc.perform(as(fileUpload("/v4/documents").file(new MockMultipartFile("pdf", "a.pdf", null, bytes))
				.file(new MockMultipartFile("pdf", "b.pdf", null, bytes)))).andExpect(status().isBadRequest());
	}

	@Test
	public void downloadGivesThePdf() throws Exception {
		String pdf = "/v4/documents/" + upload("sample.pdf", samplePdf(null));
		// A download without options returns bytes that PDFBox must be able to load as a PDF.
		byte[] body = mvc.perform(as(get(pdf))).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		try (PDDocument download = Loader.loadPDF(body)) {
			// no licence: the download carries the demo mark
			assertTrue(new PDFTextStripper().getText(download).contains("DEMO"));
		}
		// The upload recorded no origin: originExists is false and /source is refused with 400.
		mvc.perform(as(get(pdf + "/origin-exists"))).andExpect(jsonPath("$.originExists").value(false));
		mvc.perform(as(get(pdf + "/source"))).andExpect(status().isBadRequest());
	}

	@Test
	public void pagesRenderAsImagesAndAPageOutOfRangeIsAnError() throws Exception {
		String pdf = "/v4/documents/" + upload("sample.pdf", samplePdf(null));
		// Three ways to ask for a page, by zoom with JPEG quality, by resolution, and as a
		// preload, and each must answer with PNG data.
		for (MockHttpServletRequestBuilder request : new MockHttpServletRequestBuilder[] {
				get(pdf + "/renderings/0").param("zoom", "1").param("jpegQuality", "85").param("renderAnnots", "true").param("increasePrint", "false"),
				get(pdf + "/renderings/1").param("resolution", "1"), get(pdf + "/renderings/2/preload").param("resolution", "1")}) {
			byte[] image = mvc.perform(as(request)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
			// PNG data starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
			// identify the format.
			assertEquals("PNG", new String(image, 1, 3, StandardCharsets.ISO_8859_1));
		}
		// Page index 7 lies beyond the three pages and surfaces as a 5xx error rather than 404.
		mvc.perform(as(get(pdf + "/renderings/7").param("resolution", "1"))).andExpect(status().is5xxServerError());

		String referer = "http://localhost/view/sd";
		// Print renderings need a token from /acl/dejavu obtained with the same Referer; the token
		// is then sent as the dejavu parameter to both the print and the post-print call.
		String token = JsonParser.parseString(mvc.perform(as(get(pdf + "/acl/dejavu")).header("Referer", referer))
				.andReturn().getResponse().getContentAsString()).getAsJsonObject().get("token").getAsString();
		byte[] print = mvc.perform(as(get(pdf + "/renderings/0/print")).header("Referer", referer)
				.param("jpegQuality", "85").param("renderAnnots", "true").param("dejavu", token))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		// Only checks that the print image decodes and is wider than 100 pixels.
		assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(print)).getWidth() > 100);
		mvc.perform(as(get(pdf + "/renderings/post-print")).header("Referer", referer).param("dejavu", token))
				.andExpect(status().isOk());
	}

	@Test
	public void withSecureIdsTheRedirectToTheLargestRenderingSwapsOnlyTheId() throws Exception {
		// Secure ids change the form of the id that upload returns; the property is reset in
		// finally so later tests run without it.
		Config.setProperty(StreamdocsSettings.USE_SECURE_ID, "true");
		try {
			String secure = upload("sample.pdf", samplePdf(null));
			// idBy yields the other form of the id, and it is used as the jpegQuality value so
			// that any rewrite of ids inside the query string would show in the Location header.
			String quality = context.getBean(SdRestConverters.class).idBy(secure);
			String path = "/v4/documents/" + secure + "/renderings/0";
			// servletPath is set so the controller sees the full request path, which the expected
			// Location starts with; a zoom of 100000 is answered with 307 to zoom=max, every other
			// parameter kept in its order and value.
			mvc.perform(as(get(path).servletPath(path).param("zoom", "100000").param("jpegQuality", quality)
					.param("renderAnnots", "false").param("increasePrint", "false"))).andExpect(status().isTemporaryRedirect())
					.andExpect(header().string("Location", path + "?zoom=max&jpegQuality=" + quality + "&renderAnnots=false&increasePrint=false"));
		} finally {
			Config.setProperty(StreamdocsSettings.USE_SECURE_ID, "false");
		}
	}

	@Test
	public void textsComeAsJsonScriptPlainTextAndSearchHits() throws Exception {
		String pdf = "/v4/documents/" + upload("sample.pdf", samplePdf(null));
		// Index 1 is the second page, so its JSON text holds Page 2.
		mvc.perform(as(get(pdf + "/texts/1"))).andExpect(jsonPath("$.text").value(containsString("Page 2 says hello")));
		// With the tts-support header the text also comes split into sentences, and entry 1 is the
		// second sentence of the page.
		mvc.perform(as(get(pdf + "/texts/1")).header("tts-support", "true")).andExpect(jsonPath("$.script[1]").value("It is a test."));
		mvc.perform(as(get(pdf + "/texts")).accept("text/plain")).andExpect(content().string(containsString("Page 3 says hello")));
		// The query travels Base64-encoded; "page 2" matched without regard to case hits only page
		// index 1, giving one result.
		String query = Base64.getEncoder().encodeToString("page 2".getBytes(StandardCharsets.UTF_8));
		mvc.perform(as(get(pdf + "/texts").param("query", query).param("caseSensitive", "false").param("regex", "false").param("range", "all")))
				.andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].pageIndex").value(1));
	}

	@Test
	public void recachedTextsAreMadeAgain() throws Exception {
		// Works on the text service directly, which returns the file holding the extracted text.
		PdfResource pdf = context.getBean(PdfResourceManager.class).fetchWithStreamdocsId(upload("sample.pdf", samplePdf(null)));
		TextService texts = context.getBean(TextService.class);
		for (int i = 0; i < 2; i++) {
			// Pass 0 covers the text of page 1, pass 1 the plain text of all pages; each first
			// builds the file, then overwrites it with stale.
			File text = i == 0 ? texts.extractPageText(pdf, "1", false) : texts.extractPlainText(pdf, "all", false);
			Files.write(text.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
			// Called again with the last argument true, the service must write the text anew
			// instead of returning the stale copy.
			text = i == 0 ? texts.extractPageText(pdf, "1", true) : texts.extractPlainText(pdf, "all", true);
			assertTrue(new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).contains("Page 2 says hello"));
		}
	}

	@Test
	public void outlineAndAnnotationsAreListed() throws Exception {
		String pdf = "/v4/documents/" + upload("sample.pdf", samplePdf(null));
		// Outline entry 2 is Chapter 3 and points at page index 2.
		mvc.perform(as(get(pdf + "/outline"))).andExpect(jsonPath("$[2].title").value("Chapter 3")).andExpect(jsonPath("$[2].pageIndex").value(2));
		// The annotations of page 1 hold Note 1 as their Contents attribute.
		mvc.perform(as(get(pdf + "/annotations/1"))).andExpect(jsonPath("$.annots[0].attributes.Contents").value("Note 1"));
		// The range 0-2 returns one entry per page, three in all.
		mvc.perform(as(get(pdf + "/annotations/0-2"))).andExpect(jsonPath("$.length()").value(3));
	}

	@Test
	public void encryptedDocumentOpensWithItsPasswordOnly() throws Exception {
		// The sample is encrypted with the user password secret.
		String pdf = "/v4/documents/" + upload("locked.pdf", samplePdf("secret"));
		// pdf ends with a slash and the id, so the 16 characters after the last slash are the
		// first 16 of the id, used as the AES key; an id shorter than 16 characters makes
		// substring throw.
		String key = pdf.substring(pdf.lastIndexOf('/') + 1, pdf.lastIndexOf('/') + 17);
		// The right password is accepted and reports the document as encrypted; a wrong one is
		// answered with 401.
		mvc.perform(as(post(pdf + "/auth")).content(passwordBody(key, "secret"))).andExpect(jsonPath("$.encrypted").value(true));
		mvc.perform(as(post(pdf + "/auth")).content(passwordBody(key, "wrong"))).andExpect(status().isUnauthorized());
	}

	/** The viewer sends the password AES-encrypted with the first 16 characters of the document id. */
	static String passwordBody(String key, String password) throws Exception {
		// ECB mode with PKCS5 padding, so no IV is generated or sent.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key must be 16, 24 or 32 bytes once encoded as UTF-8; a 16-character ASCII id gives
		// AES-128, and any other length makes init throw InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		// The ciphertext is sent as standard Base64 in the password field of the JSON body.
		return "{\"password\":\"" + Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8))) + "\"}";
	}

	@Test
	public void fontListHoldsTheFallbackFont() throws Exception {
		// Only checks that the name appears in the JSON font list.
		mvc.perform(as(get("/v4/fonts"))).andExpect(content().string(containsString("\"name\":\"DejaVuSans\"")));
	}
}
