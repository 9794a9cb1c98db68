// Stands in for the maker's PDF engine program (pdfio): change JSON (annotations, form values, watermarks) and embedded files with Apache PDFBox.
package pdfio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;

/**
 * change/apply and change/extract ({"annot":[..],"acroform":[..],"watermark":[..]}) and
 * embedded-file/extract (list or one file by oid), embedded-file/apply (append, delete).
 */
final class Edit {

	/** Annotation keys whose values are PDF names, not strings. */
	private static final Set<String> NAMES = new HashSet<String>(Arrays.asList("Name", "IT", "S", "LE", "BM", "H", "FT"));

	private Edit() {
	}

	/** Saves to --output; an encrypted input stays protected as {@code Info.transform} keeps it. */
	static void save(Main m, PDDocument doc) throws IOException {
		if (doc.isEncrypted()) {
			// Opened with the owner password: saved open. Otherwise it keeps its user password
			// and permissions (the owner password is not known, so it gets a random one).
			final AccessPermission ap = doc.getCurrentAccessPermission();
			if (ap.isOwnerPermission()) {
				doc.setAllSecurityToBeRemoved(true);
			} else {
				final String password = m.arg("password");
				doc.protect(new StandardProtectionPolicy(UUID.randomUUID().toString(), null == password ? "" : password, ap));
			}
		}
		final File output = m.file("output", true);
		output.getAbsoluteFile().getParentFile().mkdirs();
		doc.save(output);
	}

	static void change(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			if ("extract".equals(m.arg("task"))) {
				final JsonArray annot = new JsonArray();
				for (int p = 0; p < doc.getNumberOfPages(); p++) {
					annot.add(Info.pageAnnots(doc, p));
				}
				final JsonObject result = new JsonObject();
				result.add("annot", annot);
				result.add("acroform", Forms.fields(doc));
				result.add("watermark", new JsonArray());
				m.write(m.file("output", true), result);
				return;
			}
			final JsonElement json = m.inputResource();
			if (null == json || !json.isJsonObject()) {
				throw new Main.Fail(Main.BAD_ARGS, "change JSON is not an object");
			}
			final JsonObject change = json.getAsJsonObject();
			if (change.has("annot")) {
				for (JsonElement e : change.getAsJsonArray("annot")) {
					annots(doc, e.getAsJsonObject());
				}
			}
			if (change.has("acroform")) {
				for (JsonElement e : change.getAsJsonArray("acroform")) {
					final JsonObject f = e.getAsJsonObject();
					setValue(doc, f.has("name") ? f.get("name").getAsString() : null, f.get("V"));
				}
			}
			if (change.has("watermark") && change.get("watermark").isJsonArray()) {
				for (JsonElement e : change.getAsJsonArray("watermark")) {
					watermark(m, doc, e.getAsJsonObject());
				}
			}
			save(m, doc);
		}
	}

	/**
	 * Replaces the page's annotations other than widgets, links and file attachments (those are
	 * embedded-file's) by the listed ones; a listed widget only sets the value of its field
	 * (attributes T and V).
	 */
	private static void annots(PDDocument doc, JsonObject page) throws IOException {
		final int p = page.get("pageIndex").getAsInt();
		if (p < 0 || p >= doc.getNumberOfPages()) {
			throw new Main.Fail(Main.BAD_ARGS, "no page " + p);
		}
		final PDPage pdPage = doc.getPage(p);
		final List<PDAnnotation> kept = new ArrayList<PDAnnotation>();
		for (PDAnnotation a : pdPage.getAnnotations()) {
			if ("Widget".equals(a.getSubtype()) || "Link".equals(a.getSubtype()) || "FileAttachment".equals(a.getSubtype())) {
				kept.add(a);
			}
		}
		for (JsonElement e : page.getAsJsonArray("annots")) {
			final JsonObject item = e.getAsJsonObject();
			final JsonObject attributes = item.has("attributes") ? item.getAsJsonObject("attributes") : new JsonObject();
			final String type = item.get("type").getAsString();
			if ("Widget".equals(type)) {
				if (attributes.has("V")) {
					setValue(doc, attributes.has("T") ? attributes.get("T").getAsString() : null, attributes.get("V"));
				}
				continue;
			}
			final COSDictionary d = new COSDictionary();
			for (Map.Entry<String, JsonElement> a : attributes.entrySet()) {
				d.setItem(a.getKey(), cos(a.getKey(), a.getValue()));
			}
			d.setItem(COSName.TYPE, COSName.ANNOT);
			d.setName(COSName.SUBTYPE, type);
			if (item.has("rect")) {
				d.setItem(COSName.RECT, cos("Rect", item.get("rect")));
			}
			final PDAnnotation annotation = PDAnnotation.createAnnotation(d);
			annotation.setPage(pdPage);
			annotation.constructAppearances(doc);
			kept.add(annotation);
		}
		pdPage.setAnnotations(kept);
	}

	/** JSON as a PDF value: strings of the keys in NAMES become names. */
	private static COSBase cos(String key, JsonElement v) {
		if (v.isJsonArray()) {
			final COSArray array = new COSArray();
			for (JsonElement item : v.getAsJsonArray()) {
				array.add(cos(key, item));
			}
			return array;
		} else if (v.isJsonObject()) {
			final COSDictionary d = new COSDictionary();
			for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
				d.setItem(e.getKey(), cos(e.getKey(), e.getValue()));
			}
			return d;
		} else if (v.isJsonNull()) {
			return null;
		}
		final JsonPrimitive p = v.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return COSBoolean.getBoolean(p.getAsBoolean());
		} else if (p.isNumber()) {
			final double d = p.getAsDouble();
			return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? COSInteger.get((long) d) : new COSFloat((float) d);
		}
		return NAMES.contains(key) ? COSName.getPDFName(p.getAsString()) : new COSString(p.getAsString());
	}

	/** Sets the value of the field named by its full name; true/false check a check box. */
	static void setValue(PDDocument doc, String name, JsonElement value) throws IOException {
		final PDAcroForm form = doc.getDocumentCatalog().getAcroForm(null);
		final PDField field = null == form || null == name ? null : form.getField(name);
		if (null == field) {
			throw new Main.Fail(Main.BAD_ARGS, "no form field " + name);
		}
		try {
			if (field instanceof PDCheckBox && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
				if (value.getAsBoolean()) {
					((PDCheckBox) field).check();
				} else {
					((PDCheckBox) field).unCheck();
				}
			} else {
				field.setValue(value.isJsonNull() ? "" : value.getAsString());
			}
		} catch (IllegalArgumentException | UnsupportedOperationException | IllegalStateException e) {
			throw new Main.Fail(Main.BAD_ARGS, "bad value for " + name + ": " + e.getMessage());
		}
	}

	/**
	 * Stamps one text or image watermark onto the pages of its range (all when absent). align 0-8
	 * is a 3x3 grid from the top left; x and y move it right and down, in points.
	 */
	private static void watermark(Main m, PDDocument doc, JsonObject w) throws IOException {
		final String range = str(w, "range", "all");
		final int[] pages = Main.pages(range.isEmpty() ? "all" : range, doc.getNumberOfPages());
		final boolean image = "image".equalsIgnoreCase(str(w, "type", "text"));
		final String text = str(w, "text", "");
		final float fontSize = num(w, "font-size", 48);
		final float scale = num(w, "scale", 100) / 100;
		PDFont font = null;
		PDImageXObject picture = null;
		float width, height;
		if (image) {
			final File file = new File(str(w, "image-path", ""));
			if (!file.isFile()) {
				throw new Main.Fail(Main.NO_INPUT, "watermark image not found: " + file);
			}
			picture = PDImageXObject.createFromFileByContent(file, doc);
			width = picture.getWidth() * scale;
			height = picture.getHeight() * scale;
		} else {
			if (text.isEmpty()) {
				return;
			}
			font = font(m, doc, text);
			width = font.getStringWidth(text) / 1000 * fontSize * scale;
			height = fontSize * scale;
		}
		final PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
		alpha.setNonStrokingAlphaConstant(num(w, "opacity", 100) / 100);
		alpha.setStrokingAlphaConstant(num(w, "opacity", 100) / 100);
		final int align = (int) num(w, "align", 4);
		for (int p : pages) {
			final PDPage page = doc.getPage(p);
			final PDRectangle box = page.getCropBox();
			final float cx = box.getLowerLeftX() + box.getWidth() * (1 + 2 * (align % 3)) / 6 + num(w, "x", 0);
			final float cy = box.getUpperRightY() - box.getHeight() * (1 + 2 * (align / 3 % 3)) / 6 - num(w, "y", 0);
			final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(num(w, "rotate", 0)), cx, cy);
			matrix.translate(-width / 2, -height / 2);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
				cs.setGraphicsStateParameters(alpha);
				if (image) {
					cs.transform(matrix);
					cs.drawImage(picture, 0, 0, width, height);
				} else {
					cs.setNonStrokingColor(color(w.get("color")));
					cs.beginText();
					cs.setFont(font, fontSize * scale);
					matrix.translate(0, height / 4);
					cs.setTextMatrix(matrix);
					cs.showText(text);
					cs.endText();
				}
			}
		}
	}

	/** Helvetica when it can show the text, else the first font under font-dir that can, the fallback font first. */
	private static PDFont font(Main m, PDDocument doc, String text) throws IOException {
		final PDType1Font helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		if (canShow(helvetica, text)) {
			return helvetica;
		}
		final File dir = m.file("font-dir", false);
		final String fallback = m.arg("fallback-font") + ".ttf";
		final File[] files = null == dir ? null : dir.listFiles((d, n) -> n.toLowerCase().endsWith(".ttf"));
		if (null != files) {
			Arrays.sort(files, (a, b) -> a.getName().equalsIgnoreCase(fallback) ? -1 : b.getName().equalsIgnoreCase(fallback) ? 1 : a.compareTo(b));
			for (File f : files) {
				final PDFont font = PDType0Font.load(doc, f);
				if (canShow(font, text)) {
					return font;
				}
			}
		}
		throw new Main.Fail(Main.UNSUPPORTED, "no font under font-dir shows the watermark text");
	}

	private static boolean canShow(PDFont font, String text) throws IOException {
		try {
			font.encode(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static Color color(JsonElement c) {
		if (null == c || c.isJsonNull()) {
			return Color.GRAY;
		}
		final String s = c.getAsString().trim();
		try {
			return new Color(c.getAsJsonPrimitive().isNumber() ? c.getAsInt() : Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
		} catch (NumberFormatException e) {
			throw new Main.Fail(Main.BAD_ARGS, "bad color: " + s);
		}
	}

	private static String str(JsonObject o, String key, String defaultValue) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : defaultValue;
	}

	private static float num(JsonObject o, String key, float defaultValue) {
		return o.has(key) && !o.get(key).isJsonNull() && !o.get(key).getAsString().isEmpty() ? o.get(key).getAsFloat() : defaultValue;
	}

	/** An embedded file: the document's name tree (page null) or a page's file attachment. */
	private static final class Attached {
		final Integer page;
		final String name;
		final PDComplexFileSpecification spec;
		final PDAnnotationFileAttachment annotation;

		Attached(Integer page, String name, PDComplexFileSpecification spec, PDAnnotationFileAttachment annotation) {
			this.page = page;
			this.name = name;
			this.spec = spec;
			this.annotation = annotation;
		}

		PDEmbeddedFile file() {
			final PDEmbeddedFile f = spec.getEmbeddedFileUnicode();
			return null == f ? spec.getEmbeddedFile() : f;
		}

		/** The object number of the /EF stream; the index in the list when it has none. */
		long oid(int index) {
			final PDEmbeddedFile f = file();
			final COSObjectKey key = null == f ? null : f.getCOSObject().getKey();
			return null == key ? index : key.getNumber();
		}
	}

	private static List<Attached> attached(PDDocument doc) throws IOException {
		final List<Attached> all = new ArrayList<Attached>();
		final PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
		if (null != names && null != names.getEmbeddedFiles()) {
			for (Map.Entry<String, PDComplexFileSpecification> e : names(names.getEmbeddedFiles()).entrySet()) {
				all.add(new Attached(null, e.getKey(), e.getValue(), null));
			}
		}
		for (int p = 0; p < doc.getNumberOfPages(); p++) {
			for (PDAnnotation a : doc.getPage(p).getAnnotations()) {
				if (a instanceof PDAnnotationFileAttachment && ((PDAnnotationFileAttachment) a).getFile() instanceof PDComplexFileSpecification) {
					final PDComplexFileSpecification spec = (PDComplexFileSpecification) ((PDAnnotationFileAttachment) a).getFile();
					all.add(new Attached(p, spec.getFilename(), spec, (PDAnnotationFileAttachment) a));
				}
			}
		}
		return all;
	}

	/** All entries of a name tree, the kids' included, in order. */
	private static Map<String, PDComplexFileSpecification> names(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
		final Map<String, PDComplexFileSpecification> all = new LinkedHashMap<String, PDComplexFileSpecification>();
		if (null != node.getNames()) {
			all.putAll(node.getNames());
		}
		if (null != node.getKids()) {
			for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
				all.putAll(names(kid));
			}
		}
		return all;
	}

	/** The file of --oid, on the page of --range when given. */
	private static Attached find(Main m, List<Attached> all) {
		final long oid = Long.parseLong(String.valueOf(m.arg("oid")));
		final Integer page = null == m.arg("range") ? null : Integer.valueOf(m.arg("range"));
		for (int i = 0; i < all.size(); i++) {
			final Attached a = all.get(i);
			if (a.oid(i) == oid && (null == page || page.equals(a.page))) {
				return a;
			}
		}
		throw new Main.Fail(Main.BAD_ARGS, "no embedded file " + oid);
	}

	static void embeddedFiles(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			final List<Attached> all = attached(doc);
			final String operation = m.arg("operation");
			if ("extract".equals(m.arg("task"))) {
				if (null != m.arg("oid")) {
					final PDEmbeddedFile f = find(m, all).file();
					m.write(m.file("output", true), null == f ? new byte[0] : f.toByteArray());
					return;
				}
				final JsonArray list = new JsonArray();
				for (int i = 0; i < all.size(); i++) {
					final Attached a = all.get(i);
					final PDEmbeddedFile f = a.file();
					final JsonObject o = new JsonObject();
					o.addProperty("oid", a.oid(i));
					o.addProperty("pageIndex", a.page);
					o.addProperty("name", null == a.spec.getFileUnicode() ? a.name : a.spec.getFileUnicode());
					o.addProperty("description", a.spec.getFileDescription());
					if (null != f) {
						o.addProperty("size", f.getSize() > 0 ? f.getSize() : f.getLength());
						o.addProperty("mimeType", f.getSubtype());
						o.addProperty("creationDate", null == f.getCreationDate() ? null : DateConverter.toString(f.getCreationDate()));
						o.addProperty("modDate", null == f.getModDate() ? null : DateConverter.toString(f.getModDate()));
					}
					list.add(o);
				}
				m.write(m.file("output", true), list);
				return;
			} else if ("append".equals(operation)) {
				append(m, doc);
			} else if ("delete".equals(operation)) {
				final Attached a = find(m, all);
				if (null != a.annotation) {
					doc.getPage(a.page).getAnnotations().remove(a.annotation);
				} else {
					final PDEmbeddedFilesNameTreeNode tree = doc.getDocumentCatalog().getNames().getEmbeddedFiles();
					final Map<String, PDComplexFileSpecification> names = names(tree);
					for (Iterator<PDComplexFileSpecification> it = names.values().iterator(); it.hasNext();) {
						if (it.next().getCOSObject() == a.spec.getCOSObject()) {
							it.remove();
						}
					}
					tree.setKids(null);
					tree.setNames(names);
				}
			} else {
				throw new Main.Fail(Main.UNSUPPORTED, "unsupported embedded-file operation: " + operation);
			}
			save(m, doc);
		}
	}

	/** Attaches --input-resource to the document under its file name (made unique). */
	private static void append(Main m, PDDocument doc) throws IOException {
		final File file = m.file("input-resource", true);
		if (!file.isFile()) {
			throw new Main.Fail(Main.NO_INPUT, "input-resource not found: " + file);
		}
		final PDEmbeddedFile ef;
		try (InputStream in = Files.newInputStream(file.toPath())) {
			ef = new PDEmbeddedFile(doc, in);
		}
		ef.setSize((int) file.length());
		ef.setSubtype(URLConnection.guessContentTypeFromName(file.getName()));
		final Calendar created = DateConverter.toCalendar(m.option("creationDate", null));
		ef.setCreationDate(null == created ? Calendar.getInstance() : created);
		ef.setModDate(Calendar.getInstance());
		PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
		if (null == names) {
			names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			doc.getDocumentCatalog().setNames(names);
		}
		PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
		if (null == tree) {
			tree = new PDEmbeddedFilesNameTreeNode();
			names.setEmbeddedFiles(tree);
		}
		final Map<String, PDComplexFileSpecification> all = names(tree);
		String name = file.getName();
		for (int i = 1; all.containsKey(name); i++) {
			name = file.getName().replaceFirst("(\\.[^.]*)?$", " (" + i + ")$1");
		}
		final PDComplexFileSpecification spec = new PDComplexFileSpecification();
		spec.setFile(name);
		spec.setFileUnicode(name);
		spec.setEmbeddedFile(ef);
		spec.setEmbeddedFileUnicode(ef);
		all.put(name, spec);
		tree.setKids(null);
		tree.setNames(all);
	}
}
