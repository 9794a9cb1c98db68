// Stands in for the maker's PDF engine program (pdfio): page extract (split, pages kept), merge and dynamic form pages with Apache PDFBox.
package pdfio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * page/extract: the pages of --range in range order; page/merge: the input with the pages of each
 * {"srcFilePath","range"} of the input resource appended; dynamic-form/apply/dynamic: the input with
 * the pages of "dynamicSubPdf" appended, once per "value.dynamic" entry (at least once), fields set
 * from "value.static" and the entry.
 */
final class Pages {

	private Pages() {
	}

	static void extract(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			keep(doc, m.pages(doc.getNumberOfPages()));
			Edit.save(m, doc);
		}
	}

	static void merge(Main m) throws IOException {
		final List<PDDocument> sources = new ArrayList<PDDocument>();
		try (PDDocument doc = m.load()) {
			final PDFMergerUtility merger = new PDFMergerUtility();
			for (JsonElement e : m.inputResource().getAsJsonArray()) {
				final JsonObject target = e.getAsJsonObject();
				final PDDocument src = source(new File(target.get("srcFilePath").getAsString()), sources);
				final JsonElement range = target.get("range");
				if (null != range && !range.isJsonNull() && !range.getAsString().trim().isEmpty()) {
					keep(src, Main.pages(range.getAsString(), src.getNumberOfPages()));
				}
				merger.appendDocument(doc, src);
			}
			Edit.save(m, doc);
		} finally {
			for (PDDocument src : sources) {
				src.close();
			}
		}
	}

	static void dynamicForm(Main m) throws IOException {
		final JsonObject ir = m.inputResource().getAsJsonObject();
		final JsonObject value = ir.has("value") && ir.get("value").isJsonObject() ? ir.getAsJsonObject("value") : new JsonObject();
		final List<JsonObject> copies = new ArrayList<JsonObject>();
		if (value.has("dynamic") && value.get("dynamic").isJsonArray()) {
			for (JsonElement e : value.getAsJsonArray("dynamic")) {
				copies.add(e.isJsonObject() ? e.getAsJsonObject() : new JsonObject());
			}
		}
		if (copies.isEmpty()) {
			copies.add(new JsonObject());
		}
		final List<PDDocument> sources = new ArrayList<PDDocument>();
		try (PDDocument doc = m.load()) {
			final PDFMergerUtility merger = new PDFMergerUtility();
			for (JsonObject copy : copies) {
				final PDDocument sub = source(new File(ir.get("dynamicSubPdf").getAsString()), sources);
				final PDAcroForm form = sub.getDocumentCatalog().getAcroForm(null);
				if (null != form) {
					for (JsonObject values : new JsonObject[] {value.has("static") && value.get("static").isJsonObject() ? value.getAsJsonObject("static") : new JsonObject(), copy}) {
						for (Map.Entry<String, JsonElement> v : values.entrySet()) {
							final PDField field = form.getField(v.getKey());
							if (null != field && !v.getValue().isJsonNull()) {
								field.setValue(v.getValue().getAsString());
							}
						}
					}
				}
				merger.appendDocument(doc, sub);
			}
			Edit.save(m, doc);
		} finally {
			for (PDDocument src : sources) {
				src.close();
			}
		}
	}

	/** Another PDF to take pages from, opened without password restrictions. */
	private static PDDocument source(File file, List<PDDocument> open) throws IOException {
		if (!file.isFile()) {
			throw new Main.Fail(Main.NO_INPUT, "not found: " + file);
		}
		final PDDocument src;
		try {
			src = Loader.loadPDF(file);
		} catch (InvalidPasswordException e) {
			throw new Main.Fail(Main.PASSWORD, "wrong or missing password: " + file);
		} catch (IOException e) {
			throw new Main.Fail(Main.NOT_PDF, "not a PDF: " + file + ": " + e.getMessage());
		}
		open.add(src);
		src.setAllSecurityToBeRemoved(true);
		return src;
	}

	/**
	 * Leaves the given pages in the given order (a page listed twice is copied); form fields whose
	 * widgets were all on dropped pages leave the form.
	 */
	static void keep(PDDocument doc, int[] pages) throws IOException {
		final PDPageTree tree = doc.getPages();
		final List<PDPage> all = new ArrayList<PDPage>();
		for (PDPage page : tree) {
			all.add(page);
		}
		for (int i = all.size() - 1; i >= 0; i--) {
			tree.remove(i);
		}
		final Set<COSDictionary> kept = new HashSet<COSDictionary>();
		final Set<COSDictionary> annots = new HashSet<COSDictionary>();
		for (int p : pages) {
			PDPage page = all.get(p);
			if (!kept.add(page.getCOSObject())) {
				page = new PDPage(new COSDictionary(page.getCOSObject()));
			}
			tree.add(page);
			for (PDAnnotation a : page.getAnnotations()) {
				annots.add(a.getCOSObject());
			}
		}
		final PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
		if (null != form) {
			final List<PDField> fields = new ArrayList<PDField>();
			for (PDField field : form.getFields()) {
				boolean on = field.getWidgets().isEmpty();
				for (PDAnnotationWidget w : field.getWidgets()) {
					on |= annots.contains(w.getCOSObject());
				}
				if (on) {
					fields.add(field);
				}
			}
			form.setFields(fields);
		}
	}
}
