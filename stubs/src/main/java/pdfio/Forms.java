// Stands in for the maker's PDF engine program (pdfio): AcroForm fields as JSON or XFDF, XFDF import and flattening with Apache PDFBox.
package pdfio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.fdf.FDFDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/**
 * acroform/extract (JSON, or XFDF with output-type xfdf), acroform/apply (XFDF input resource) and
 * acroform/transform (flatten).
 */
final class Forms {

	private static final String EMPTY_XFDF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n<fields>\n</fields>\n</xfdf>\n";

	private Forms() {
	}

	static void acroform(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			final PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
			final String task = m.arg("task");
			if ("extract".equals(task)) {
				if ("xfdf".equals(m.arg("output-type"))) {
					String xfdf = EMPTY_XFDF;
					if (null != form) {
						try (FDFDocument fdf = form.exportFDF(); StringWriter out = new StringWriter()) {
							fdf.saveXFDF(out);
							xfdf = out.toString();
						}
					}
					// The caller keeps what stands between <fields> and </fields>: never <fields/>.
					m.write(m.file("output", true), xfdf.contains("<fields>") ? xfdf : EMPTY_XFDF);
				} else {
					m.write(m.file("output", true), fields(doc));
				}
				return;
			} else if ("apply".equals(task)) {
				if (null == form) {
					throw new Main.Fail(Main.BAD_ARGS, "the document has no form");
				}
				try (FDFDocument fdf = Loader.loadXFDF(m.file("input-resource", true))) {
					form.importFDF(fdf);
				}
				form.refreshAppearances();
			} else if ("transform".equals(task) && "flatten".equals(m.arg("operation"))) {
				if (null != form) {
					final List<PDField> all = new ArrayList<PDField>();
					form.getFieldTree().forEach(all::add);
					form.flatten(all, true);
				}
			} else {
				throw new Main.Fail(Main.UNSUPPORTED, "unsupported acroform task: " + task + "/" + m.arg("operation"));
			}
			Edit.save(m, doc);
		}
	}

	/** [{"name","type","V","pageIndex","rect","flags","options"}] of the terminal fields. */
	static JsonArray fields(PDDocument doc) {
		final JsonArray fields = new JsonArray();
		final PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
		if (null == form) {
			return fields;
		}
		for (PDField field : form.getFieldTree()) {
			if (!(field instanceof PDTerminalField)) {
				continue;
			}
			final JsonObject o = new JsonObject();
			o.addProperty("name", field.getFullyQualifiedName());
			o.addProperty("type", field.getFieldType());
			o.addProperty("V", field.getValueAsString());
			final List<PDAnnotationWidget> widgets = field.getWidgets();
			if (!widgets.isEmpty()) {
				final PDAnnotationWidget w = widgets.get(0);
				o.addProperty("pageIndex", null == w.getPage() ? -1 : doc.getPages().indexOf(w.getPage()));
				final PDRectangle r = w.getRectangle();
				if (null != r) {
					final JsonArray rect = new JsonArray();
					rect.add(r.getLowerLeftX());
					rect.add(r.getLowerLeftY());
					rect.add(r.getUpperRightX());
					rect.add(r.getUpperRightY());
					o.add("rect", rect);
				}
			}
			o.addProperty("flags", field.getFieldFlags());
			if (field instanceof PDChoice) {
				final JsonArray options = new JsonArray();
				((PDChoice) field).getOptionsExportValues().forEach(options::add);
				o.add("options", options);
			}
			fields.add(o);
		}
		return fields;
	}
}
