package com.seldavex.pdf.sd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.servlet.Filter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;

import com.google.gson.JsonParser;
import com.seldavex.pdf.sd.restapi.filter.SecureIdSwapFilter;
import com.seldavex.pdf.sd.restapi.filter.WebLogFilter;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The program's own context (applicationContext.xml) and the filters of web.xml, on a fresh home folder.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class ServerContextTest {
	static {
		try {
			System.setProperty("streamdocs.home", Files.createTempDirectory("sd-home").toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("com.seldavex.pdf.pdfio.path", new File("../stubs/bin/pdfio").getAbsolutePath());
	}

	@Autowired
	protected WebApplicationContext context;

	protected MockMvc mvc;

	/** "Bearer <access token>" of the seed admin, logged in before each test. */
	protected String auth;

	@Before
	public void setUpMvc() throws Exception {
		CharacterEncodingFilter encoding = new CharacterEncodingFilter("UTF-8", true);
		Filter[] filters = {encoding, new WebLogFilter(), new SecureIdSwapFilter(),
				new DelegatingFilterProxy("springSecurityFilterChain", context)};
		for (Filter filter : filters) {
			filter.init(new MockFilterConfig(context.getServletContext()));
		}
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(filters).build();
		auth = token("admin", "admin1234");
	}

	/** The request as the seed admin. */
	protected MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request) {
		return request.header("Authorization", auth);
	}

	/** The request as the seed admin, with the JSON body. */
	protected MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
		return as(request).contentType(MediaType.APPLICATION_JSON).content(body);
	}

	/** A blank one-page PDF. */
	protected static byte[] onePagePdf() throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			doc.addPage(new PDPage());
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** Adds an A4 page to the document that holds the line at its top, in Helvetica 14, and gives the page. */
	protected static PDPage addTextPage(PDDocument doc, String line) throws Exception {
		PDPage page = new PDPage(PDRectangle.A4);
		doc.addPage(page);
		try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
			text.beginText();
			text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
			text.newLineAtOffset(72, 770);
			text.showText(line);
			text.endText();
		}
		return page;
	}

	/** Uploads the file as the seed admin and gives the new document's streamdocsId. */
	protected String upload(String name, byte[] bytes) throws Exception {
		return id(mvc.perform(as(fileUpload("/v4/documents").file(new MockMultipartFile("pdf", name, null, bytes))))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
	}

	/** The streamdocsId of an upload's answer. */
	protected static String id(String body) {
		return JsonParser.parseString(body).getAsJsonObject().get("streamdocsId").getAsString();
	}

	/** Logs in and gives "Bearer <access token>". */
	protected String token(String userId, String password) throws Exception {
		String body = mvc.perform(post("/v4/auth").param("id", userId).param("password", password))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return "Bearer " + JsonParser.parseString(body).getAsJsonObject().get("accessToken").getAsString();
	}
}
