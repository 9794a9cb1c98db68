/*
 * Checks two server features through their effects on registered documents: page speech returned
 * as WAV audio, and pre-upload hooks read from hook/pre-upload.json under the streamdocs.home
 * system property. Each hook test writes the hook file, registers a document while it exists and
 * deletes it in finally, so the hook cannot reach later uploads. Hook commands use the tokens ${i}
 * and ${o}; because copying the one-page file onto ${o} yields a one-page document, ${o} is the
 * file that gets registered.
 */
package com.seldavex.pdf.sd.doc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.ServerContextTest;

/**
 * Page speech (the speech client's stand-in speaks with espeak-ng) and the hooks of the hook folder.
 */
public class PageSpeechAndHookTest extends ServerContextTest {

	@Test
	public void pageSpeechIsAWavOfThePageText() throws Exception {
		// Page index 1 is spoken, with authorisation sent as a header directly.
		byte[] wav = mvc.perform(get("/v4/documents/" + upload("sample.pdf", DocumentViewTest.samplePdf(null)) + "/tts/1").header("Authorization", auth))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		// A WAV file starts with RIFF, and bytes 8 to 11 hold WAVE.
		assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.ISO_8859_1));
		assertEquals("WAVE", new String(wav, 8, 4, StandardCharsets.ISO_8859_1));
		// a sentence of speech at 22 kHz, 16 bit: far more than the header
		assertTrue(wav.length > 20000);
	}

	@Test
	public void preUploadHookReplacesTheUploadUntilItsFileIsGone() throws Exception {
		File dir = Files.createTempDirectory("hook").toFile();
		File onePage = new File(dir, "one-page.pdf");
		Files.write(onePage.toPath(), onePagePdf());
		// The hook file sits under streamdocs.home, and mkdirs creates the hook folder when it is
		// missing.
		File hook = new File(System.getProperty("streamdocs.home"), "hook/pre-upload.json");
		hook.getParentFile().mkdirs();
		// a chain: a copy whose arguments hold the tokens, then a swap for the one-page file
		Files.write(hook.toPath(), ("[{\"name\": \"copy\", \"command\": [\"dd\", \"if=${i}\", \"of=${o}\"]},"
				+ " {\"name\": \"swap\", \"command\": [\"sh\", \"-c\", \"cp \\\"$2\\\" \\\"$1\\\"\", \"${i}\", \"${o}\", \""
				+ onePage + "\"]}]").getBytes(StandardCharsets.UTF_8));
		// In the swap step sh -c takes the arguments after the script as $0, $1 and $2: ${i}
		// becomes $0, ${o} $1 and the one-page path $2, so cp "$2" "$1" overwrites the output with
		// the one-page file and the upload reports PageCount 1.
		try {
			mvc.perform(get("/v4/documents/" + upload("sample.pdf", DocumentViewTest.samplePdf(null)) + "/document").header("Authorization", auth))
					.andExpect(content().string(containsString("\"PageCount\":1")));
		} finally {
			hook.delete();
		}
		// With the hook file gone, the same upload keeps all three pages.
		mvc.perform(get("/v4/documents/" + upload("sample.pdf", DocumentViewTest.samplePdf(null)) + "/document").header("Authorization", auth))
				.andExpect(content().string(containsString("\"PageCount\":3")));
	}

	@Test
	public void hookedExternalResourceKeepsItsSettings() throws Exception {
		File source = new File(Files.createTempDirectory("external").toFile(), "external.pdf");
		Files.write(source.toPath(), DocumentViewTest.samplePdf(null));
		File hook = new File(System.getProperty("streamdocs.home"), "hook/pre-upload.json");
		hook.getParentFile().mkdirs();
		// A single cp hook passes the file through unchanged, so only the settings carried
		// alongside it are under test.
		Files.write(hook.toPath(), "[{\"name\": \"copy\", \"command\": [\"cp\", \"${i}\", \"${o}\"]}]".getBytes(StandardCharsets.UTF_8));
		ResourceInfo info = new ResourceInfo(source.toURI().toString(), source.toURI().toString(), null);
		info.setDocName("kept name");
		info.setDescription("kept description");
		info.setLifespan("3d");
		// Download is switched off so the stored authorisation can be checked as well as the
		// document's own fields.
		info.setDownload(false);
		try {
			@SuppressWarnings("unchecked")
			PdfResource pdf = context.getBean("externalResourceGenerator", ResourceGeneratable.class).generateResource(info);
			assertEquals("kept name", pdf.getDocName());
			assertEquals("kept description", pdf.getDescription());
			assertEquals("3d", pdf.getLifespan());
			// The download flag lives in the document's auth record, read here through the manager
			// by the document's id.
			assertFalse(context.getBean(PdfResourceManager.class).fetchPdfAuth(pdf.getId()).getDownload());
		} finally {
			hook.delete();
		}
	}
}
