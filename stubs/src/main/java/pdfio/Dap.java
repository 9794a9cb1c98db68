// Stands in for the maker's PDF engine program (pdfio): assembles a DAP (XML list of resources and pages) into one PDF with Apache PDFBox.
package pdfio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code <dap><resources><resource id mime-type><path/><name/></resource>...</resources>
 * <assembly><page ref-id resource-page-no/>...</assembly></dap>}: the assembly's pages in order, or
 * without one every page of every resource. A PDF gives its pages, an image one page (a TIFF one per
 * frame), plain text pages of its lines; a resource that can't be read gives the pages of
 * --fallback-pdf (or one blank A4 page) and the name "ERROR" in its page descriptions.
 */
final class Dap {

	private static final int LINES = 50;

	private Dap() {
	}

	/** A .dap file that holds XML; a page edit of a DAP leaves a PDF under that name. */
	static boolean is(File input) throws IOException {
		if (!input.getName().toLowerCase().endsWith(".dap")) {
			return false;
		}
		try (InputStream in = Files.newInputStream(input.toPath())) {
			final byte[] head = new byte[4];
			return in.read(head) < 4 || !"%PDF".equals(new String(head, StandardCharsets.ISO_8859_1));
		}
	}

	/** pdf/convert with doc-format dap: the pages of --range of the assembled PDF. */
	static void convert(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			Pages.keep(doc, m.pages(doc.getNumberOfPages()));
			doc.save(m.file("output", true));
		}
	}

	/** page-description/extract: [{"pageIndex","resourceId","resourceDocName","resourcePageNo"}]. */
	static void pageDescription(Main m) throws IOException {
		final File input = m.input();
		if (!is(input)) {
			throw new Main.Fail(Main.UNSUPPORTED, "not a DAP: " + input);
		}
		final JsonArray descriptions = new JsonArray();
		assemble(m, input, descriptions);
		m.write(m.file("output", true), descriptions);
	}

	/** The assembled PDF; the description of every page goes to descriptions. */
	static byte[] assemble(Main m, File dap, JsonArray descriptions) throws IOException {
		final org.w3c.dom.Document xml;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			xml = factory.newDocumentBuilder().parse(dap);
		} catch (Exception e) {
			throw new Main.Fail(Main.NOT_PDF, "not a DAP: " + dap + ": " + e.getMessage());
		}
		final Map<Integer, Element> resources = new LinkedHashMap<Integer, Element>();
		final NodeList list = xml.getElementsByTagName("resource");
		for (int i = 0; i < list.getLength(); i++) {
			final Element r = (Element) list.item(i);
			resources.put(Integer.valueOf(r.getAttribute("id").trim()), r);
		}
		final Map<Integer, PDDocument> open = new HashMap<Integer, PDDocument>();
		final Map<Integer, String> names = new HashMap<Integer, String>();
		final List<int[]> assembly = new ArrayList<int[]>();
		final NodeList pages = xml.getElementsByTagName("page");
		for (int i = 0; i < pages.getLength(); i++) {
			final Element p = (Element) pages.item(i);
			final String no = p.getAttribute("resource-page-no").trim();
			assembly.add(new int[] {Integer.parseInt(p.getAttribute("ref-id").trim()), no.isEmpty() ? 0 : Integer.parseInt(no)});
		}
		try (PDDocument out = new PDDocument()) {
			if (assembly.isEmpty()) {
				for (Integer id : resources.keySet()) {
					for (int p = 0; p < open(m, id, resources, open, names).getNumberOfPages(); p++) {
						assembly.add(new int[] {id, p});
					}
				}
			}
			for (int[] a : assembly) {
				PDDocument src = open(m, a[0], resources, open, names);
				String name = names.get(a[0]);
				int page = a[1];
				if (page < 0 || page >= src.getNumberOfPages()) {
					name = "ERROR";
					page = 0;
					open.put(-1 - open.size(), src = fallback(m));
				}
				out.importPage(src.getPage(page));
				final JsonObject d = new JsonObject();
				d.addProperty("pageIndex", descriptions.size());
				d.addProperty("resourceId", a[0]);
				d.addProperty("resourceDocName", name);
				d.addProperty("resourcePageNo", a[1]);
				descriptions.add(d);
			}
			if (0 == out.getNumberOfPages()) {
				out.addPage(new PDPage(PDRectangle.A4));
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			out.save(bytes);
			return bytes.toByteArray();
		} finally {
			for (PDDocument d : open.values()) {
				d.close();
			}
		}
	}

	/** The resource's pages, read once; unknown or unreadable: the fallback. */
	private static PDDocument open(Main m, Integer id, Map<Integer, Element> resources, Map<Integer, PDDocument> open, Map<Integer, String> names) throws IOException {
		PDDocument doc = open.get(id);
		if (null != doc) {
			return doc;
		}
		final Element r = resources.get(id);
		final String path = null == r ? null : text(r, "path");
		final String mime = null == r ? "" : r.getAttribute("mime-type").toLowerCase();
		String name = null == r ? null : text(r, "name");
		if (null == name || name.isEmpty()) {
			name = null == path ? "ERROR" : new File(path).getName();
		}
		try {
			final File file = new File(path);
			if (mime.startsWith("image/")) {
				doc = new PDDocument();
				Info.images(doc, file, mime.substring(6));
			} else if (mime.startsWith("text/plain")) {
				doc = text(m, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} else {
				doc = Loader.loadPDF(file);
				doc.setAllSecurityToBeRemoved(true);
			}
		} catch (IOException | RuntimeException e) {
			if (null != doc) {
				doc.close();
			}
			name = "ERROR";
			doc = fallback(m);
		}
		open.put(id, doc);
		names.put(id, name);
		return doc;
	}

	private static String text(Element r, String tag) {
		final NodeList n = r.getElementsByTagName(tag);
		return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
	}

	private static PDDocument fallback(Main m) throws IOException {
		final File pdf = m.file("fallback-pdf", false);
		if (null != pdf && pdf.isFile()) {
			try {
				return Loader.loadPDF(pdf);
			} catch (IOException e) {
				// not a PDF either: a blank page
			}
		}
		final PDDocument doc = new PDDocument();
		doc.addPage(new PDPage(PDRectangle.A4));
		return doc;
	}

	/** A4 pages of LINES lines each, in the fallback font of --font-dir when there is one. */
	private static PDDocument text(Main m, String text) throws IOException {
		final PDDocument doc = new PDDocument();
		PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		final File dir = m.file("font-dir", false);
		final File[] files = null == dir ? null : dir.listFiles((d, n) -> n.equalsIgnoreCase(m.arg("fallback-font") + ".ttf"));
		if (null != files && files.length > 0) {
			font = PDType0Font.load(doc, files[0]);
		}
		final String[] lines = text.replace("\t", "    ").split("\r?\n", -1);
		for (int first = 0; first < lines.length; first += LINES) {
			final PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(font, 11);
				cs.setLeading(15);
				cs.newLineAtOffset(50, 790);
				for (int i = first; i < Math.min(first + LINES, lines.length); i++) {
					final StringBuilder shown = new StringBuilder();
					for (int c : lines[i].codePoints().toArray()) {
						final String s = new String(Character.toChars(c));
						try {
							font.encode(s);
							shown.append(s);
						} catch (IllegalArgumentException | IOException e) {
							shown.append('?');
						}
					}
					cs.showText(shown.toString());
					cs.newLine();
				}
				cs.endText();
			}
		}
		return doc;
	}
}
