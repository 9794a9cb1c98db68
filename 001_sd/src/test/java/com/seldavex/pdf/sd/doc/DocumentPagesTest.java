/*
 * Builds small PDFs with PDFBox whose pages each carry a distinct label, registers them through
 * the server and reads the page texts back to check page order after each edit. expectPages turns
 * the plain-text extraction into one labelled string, so a single comparison checks both the
 * number and the order of pages. The second test registers one document from two local files given
 * by URI and checks that its page count, the source of each page and its PDF download match the
 * two files together.
 */
package com.seldavex.pdf.sd.doc;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.seldavex.pdf.sd.ServerContextTest;

/**
 * Page edits (add, delete, split, merge) and DAP documents assembled from several files, through the engine.
 */
public class DocumentPagesTest extends ServerContextTest {
	/** A4 pages that say "<label> page <i>". */
	private static byte[] pdf(String label, int pages) throws Exception {
		// Both the document and the buffer are closed by try-with-resources, and the bytes are
		// taken before either closes.
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 0; i < pages; i++) {
				addTextPage(doc, label + " page " + i);
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** The texts of the document's pages, each page's followed by "|". */
	private void expectPages(String id, String texts) throws Exception {
		// Pages in the plain-text response are separated by form feeds, so replacing them with |
		// and appending a final | turns "A page 1\fA page 2" into "A page 1|A page 2|".
		assertEquals(texts, mvc.perform(as(get("/v4/documents/" + id + "/texts")).accept("text/plain"))
				.andReturn().getResponse().getContentAsString().replace('\f', '|') + "|");
	}

	@Test
	public void pagesAreAddedDeletedSplitOffAndMerged() throws Exception {
		// a holds A page 0 to 2, and b holds B page 0 and 1.
		String a = upload("a.pdf", pdf("A", 3)), b = upload("b.pdf", pdf("B", 2));
		// Appending b's pages to a gives A0 A1 A2 B0 B1.
		mvc.perform(as(patch("/v4/documents/" + a + "/page").param("resourceId", b))).andExpect(status().isOk());
		// Indices refer to the five-page document: removing 0 and 3 drops A page 0 and B page 0,
		// leaving A page 1, A page 2 and B page 1.
		mvc.perform(as(delete("/v4/documents/" + a + "/page").param("pageIndices", "0", "3"))).andExpect(status().isOk());
		mvc.perform(as(get("/v4/documents/" + a + "/document"))).andExpect(content().string(containsString("\"PageCount\":3")));
		expectPages(a, "A page 1|A page 2|B page 1|");

		// Range "2,0" takes page 2 and then page 0 in that order, so the new document starts with
		// B page 1; temp is false, so it is created as a regular document.
		String split = id(mvc.perform(json(post("/v4/documents/" + a + "/split"), "{\"range\":\"2,0\",\"temp\":false}"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
		expectPages(split, "B page 1|A page 1|");

		// Merge appends to a: page 1 of split, which is A page 1, then all of b because no range
		// is given, growing a from 3 to 6 pages.
		mvc.perform(json(put("/v4/documents/" + a + "/merge"), "{\"mergeTargets\":[{\"id\":\"" + split + "\",\"range\":\"1\"},{\"id\":\"" + b + "\"}]}"))
				.andExpect(status().isCreated());
		mvc.perform(as(get("/v4/documents/" + a + "/document"))).andExpect(content().string(containsString("\"PageCount\":6")));
		expectPages(a, "A page 1|A page 2|B page 1|A page 1|B page 0|B page 1|");
	}

	@Test
	public void dapFromTwoFilesIsOneDocumentAndDownloadsAsPdf() throws Exception {
		// a.pdf gets two pages and b.pdf one, so the assembled document should have three.
		File dir = Files.createTempDirectory("dap").toFile(), a = new File(dir, "a.pdf"), b = new File(dir, "b.pdf");
		Files.write(a.toPath(), pdf("A", 2));
		Files.write(b.toPath(), pdf("B", 1));
		// Both files are listed as URIs in one registration, and dapCategory is stored and later
		// returned by /category.
		String dap = "/v4/documents/" + id(mvc.perform(json(post("/v4/documents"), "{\"resourceType\":\"uri\",\"resources\":[\""
				+ a.toURI() + "\",\"" + b.toURI() + "\"],\"dapCategory\":{\"root\":\"t\"}}"))
				.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
		mvc.perform(as(get(dap + "/document"))).andExpect(content().string(containsString("\"PageCount\":3")));
		mvc.perform(as(get(dap + "/category"))).andExpect(jsonPath("$.root").value("t"));
		// Page descriptions map assembled pages back to their sources: index 1 is the second page
		// of a.pdf, index 2 is page 0 of b.pdf.
		mvc.perform(as(get(dap + "/page-description"))).andExpect(jsonPath("$[1].resourceDocName").value("a.pdf"))
				.andExpect(jsonPath("$[2].resourceDocName").value("b.pdf")).andExpect(jsonPath("$[2].resourcePageNo").value(0));
		// The download of the assembled document is one PDF whose page count is the sum of both
		// files.
		byte[] body = mvc.perform(as(get(dap))).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		try (PDDocument download = Loader.loadPDF(body)) {
			assertEquals(3, download.getNumberOfPages());
		}
	}
}
