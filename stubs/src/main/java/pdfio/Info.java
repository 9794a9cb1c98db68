// Stands in for the maker's PDF engine program (pdfio): document facts, annotations, outline, font list, validation, re-save and image conversion with Apache PDFBox.
package pdfio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;

/**
 * Single-file targets (authority.json, document.json, outline.json, the font list, converted and
 * re-saved PDFs) and annotation.&lt;p&gt;.json per page.
 */
final class Info {

	/** Annotation keys left out of the attributes: links to other objects and appearances. */
	private static final Set<String> SKIP = new HashSet<String>(Arrays.asList("Type", "Subtype", "Rect", "P", "Parent", "Popup", "IRT", "AP", "Kids"));

	private static final Set<String> IMAGES = new HashSet<String>(Arrays.asList("jpeg", "jpe", "jpg", "png", "bmp", "gif", "tif", "tiff"));

	private Info() {
	}

	static void authority(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			final AccessPermission ap = doc.getCurrentAccessPermission();
			final JsonObject permissions = new JsonObject();
			permissions.addProperty("print", ap.canPrint());
			permissions.addProperty("printHighQuality", ap.canPrint() && ap.canPrintFaithful());
			permissions.addProperty("modify", ap.canModify());
			permissions.addProperty("copy", ap.canExtractContent());
			permissions.addProperty("annotate", ap.canModifyAnnotations());
			permissions.addProperty("fillForm", ap.canFillInForm());
			permissions.addProperty("extractForAccessibility", ap.canExtractForAccessibility());
			permissions.addProperty("assemble", ap.canAssembleDocument());
			final JsonObject result = new JsonObject();
			result.addProperty("openedWithOwnerPassword", ap.isOwnerPermission());
			result.addProperty("encrypted", doc.isEncrypted());
			result.add("permissions", permissions);
			m.write(m.file("output", true), result);
		}
	}

	static void document(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			final PDDocumentInformation di = doc.getDocumentInformation();
			final JsonObject info = new JsonObject();
			info.addProperty("PageCount", doc.getNumberOfPages());
			for (String key : new String[] {"Title", "Author", "Subject", "Keywords", "Creator", "Producer"}) {
				final String v = di.getCustomMetadataValue(key);
				info.addProperty(key, null == v ? "" : v);
			}
			date(info, "CreationDate", di.getCreationDate());
			date(info, "ModDate", di.getModificationDate());
			info.addProperty("Version", String.valueOf(doc.getVersion()));
			info.addProperty("Encrypted", doc.isEncrypted());
			final JsonArray layout = new JsonArray();
			for (PDPage page : doc.getPages()) {
				final PDRectangle crop = page.getCropBox();
				final float[] size = Main.size(page);
				final JsonObject bbox = new JsonObject();
				bbox.addProperty("x", Main.round(crop.getLowerLeftX()));
				bbox.addProperty("y", Main.round(crop.getLowerLeftY()));
				bbox.addProperty("w", Main.round(size[0]));
				bbox.addProperty("h", Main.round(size[1]));
				final JsonObject entry = new JsonObject();
				entry.add("bbox", bbox);
				entry.addProperty("rotate", page.getRotation());
				layout.add(entry);
			}
			final JsonObject result = new JsonObject();
			result.add("info", info);
			result.add("layout", layout);
			if (null != m.pageDescription) {
				result.add("page-description", m.pageDescription);
			}
			m.write(m.file("output", true), result);
		}
	}

	private static void date(JsonObject info, String key, Calendar date) {
		if (null != date) {
			info.addProperty(key, DateConverter.toString(date));
		}
	}

	static void annotations(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			m.jsonPages(m.pages(doc.getNumberOfPages()), "annotation", p -> pageAnnots(doc, p));
		}
	}

	/** {"pageIndex":p,"annots":[{"oid","type","rect","attributes"}]} of one page. */
	static JsonObject pageAnnots(PDDocument doc, int p) throws IOException {
		final JsonArray annots = new JsonArray();
		final List<PDAnnotation> list = doc.getPage(p).getAnnotations();
		for (int i = 0; i < list.size(); i++) {
			final PDAnnotation a = list.get(i);
			final COSDictionary d = a.getCOSObject();
			final JsonObject attributes = (JsonObject) json(d, 0);
			if ("Widget".equals(a.getSubtype())) {
				// Field keys a widget inherits from its field and the field's parents.
				String name = d.getString(COSName.T);
				for (COSDictionary f = d.getCOSDictionary(COSName.PARENT); null != f; f = f.getCOSDictionary(COSName.PARENT)) {
					for (String key : new String[] {"FT", "V", "Ff"}) {
						if (!attributes.has(key) && f.containsKey(key)) {
							attributes.add(key, json(f.getDictionaryObject(key), 1));
						}
					}
					if (null != f.getString(COSName.T)) {
						name = null == name ? f.getString(COSName.T) : f.getString(COSName.T) + "." + name;
					}
				}
				if (null != name) {
					attributes.addProperty("T", name);
				}
			}
			final JsonObject annot = new JsonObject();
			annot.addProperty("oid", null == d.getKey() ? i : d.getKey().getNumber());
			annot.addProperty("type", a.getSubtype());
			final PDRectangle r = a.getRectangle();
			annot.add("rect", null == r ? new JsonArray() : json(r.getCOSArray(), 1));
			annot.add("attributes", attributes);
			annots.add(annot);
		}
		final JsonObject result = new JsonObject();
		result.addProperty("pageIndex", p);
		result.add("annots", annots);
		return result;
	}

	/** A PDF value as JSON; streams, pages and deep nesting become null. */
	private static JsonElement json(COSBase b, int depth) {
		if (b instanceof COSObject) {
			b = ((COSObject) b).getObject();
		}
		if (b instanceof COSString) {
			return new JsonPrimitive(((COSString) b).getString());
		} else if (b instanceof COSName) {
			return new JsonPrimitive(((COSName) b).getName());
		} else if (b instanceof COSBoolean) {
			return new JsonPrimitive(((COSBoolean) b).getValue());
		} else if (b instanceof COSInteger) {
			return new JsonPrimitive(((COSInteger) b).longValue());
		} else if (b instanceof COSNumber) {
			return new JsonPrimitive(Main.round(((COSNumber) b).floatValue()));
		} else if (depth > 3 || b instanceof COSStream) {
			return JsonNull.INSTANCE;
		} else if (b instanceof COSArray) {
			final JsonArray array = new JsonArray();
			for (COSBase item : (COSArray) b) {
				array.add(json(item, depth + 1));
			}
			return array;
		} else if (b instanceof COSDictionary && !COSName.PAGE.equals(((COSDictionary) b).getCOSName(COSName.TYPE))) {
			final JsonObject object = new JsonObject();
			for (COSName key : ((COSDictionary) b).keySet()) {
				final JsonElement v;
				if (!SKIP.contains(key.getName()) && !(v = json(((COSDictionary) b).getItem(key), depth + 1)).isJsonNull()) {
					object.add(key.getName(), v);
				}
			}
			return object;
		}
		return JsonNull.INSTANCE;
	}

	static void outline(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			final PDOutlineNode root = doc.getDocumentCatalog().getDocumentOutline();
			m.write(m.file("output", true), null == root ? new JsonArray() : items(doc, root));
		}
	}

	private static JsonArray items(PDDocument doc, PDOutlineNode node) throws IOException {
		final JsonArray items = new JsonArray();
		for (PDOutlineItem item : node.children()) {
			final JsonObject o = new JsonObject();
			o.addProperty("title", item.getTitle());
			final PDPage page = item.findDestinationPage(doc);
			o.addProperty("pageIndex", null == page ? -1 : doc.getPages().indexOf(page));
			final PDAction action = item.getAction();
			PDDestination dest = item.getDestination();
			if (null == dest && action instanceof PDActionGoTo) {
				dest = ((PDActionGoTo) action).getDestination();
			}
			if (dest instanceof PDPageXYZDestination) {
				final PDPageXYZDestination xyz = (PDPageXYZDestination) dest;
				// PDFBox answers -1 for a value left open (keep the current one).
				if (xyz.getLeft() >= 0) {
					o.addProperty("x", xyz.getLeft());
				}
				if (xyz.getTop() >= 0) {
					o.addProperty("y", xyz.getTop());
				}
				if (xyz.getZoom() > 0) {
					o.addProperty("zoom", xyz.getZoom());
				}
			}
			if (action instanceof PDActionURI) {
				o.addProperty("uri", ((PDActionURI) action).getURI());
			}
			o.addProperty("open", item.isNodeOpen());
			o.add("children", items(doc, item));
			items.add(o);
		}
		return items;
	}

	/**
	 * {"fontList":[{"name":PostScript name,"family","style"}]} of the .ttf/.otf/.ttc files under
	 * font-dir, plus the fontList of additional-font-info. When the fallback font is not a name in
	 * the list but names a font's family or file, that font is listed under it as well.
	 */
	static void fontList(Main m) throws IOException {
		final File dir = m.file("font-dir", true);
		if (!dir.isDirectory()) {
			throw new Main.Fail(Main.NO_INPUT, "font-dir not found: " + dir);
		}
		final String fallback = m.arg("fallback-font");
		final JsonArray fonts = new JsonArray();
		final Set<String> names = new HashSet<String>();
		JsonObject fallbackFont = null;
		final List<File> files;
		try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
			files = walk.map(java.nio.file.Path::toFile).filter(File::isFile).sorted().collect(Collectors.toList());
		}
		for (File file : files) {
			final String fileName = file.getName().toLowerCase();
			final String base = file.getName().replaceFirst("\\.[^.]*$", "");
			final JsonArray found = new JsonArray();
			try {
				if (fileName.endsWith(".ttc")) {
					try (TrueTypeCollection ttc = new TrueTypeCollection(file)) {
						ttc.processAllFonts(ttf -> found.add(font(ttf)));
					}
				} else if (fileName.endsWith(".ttf") || fileName.endsWith(".otf")) {
					try (TrueTypeFont ttf = fileName.endsWith(".otf")
							? new OTFParser().parse(new RandomAccessReadBufferedFile(file))
							: new TTFParser().parse(new RandomAccessReadBufferedFile(file))) {
						found.add(font(ttf));
					}
				}
			} catch (IOException | RuntimeException e) {
				// not a font: left out
			}
			for (JsonElement e : found) {
				final JsonObject font = e.getAsJsonObject();
				if (names.add(font.get("name").getAsString())) {
					fonts.add(font);
				}
				if (null != fallback && null == fallbackFont && (fallback.equalsIgnoreCase(font.get("name").getAsString())
						|| fallback.equalsIgnoreCase(font.get("family").getAsString()) || fallback.equalsIgnoreCase(base)
						|| fallback.equalsIgnoreCase(file.getName()))) {
					fallbackFont = font;
				}
			}
		}
		final File additional = m.file("additional-font-info", false);
		if (null != additional && additional.isFile()) {
			final JsonElement info = Main.GSON.fromJson(new String(Files.readAllBytes(additional.toPath()), StandardCharsets.UTF_8), JsonElement.class);
			if (null != info && info.isJsonObject() && info.getAsJsonObject().has("fontList")) {
				for (JsonElement e : info.getAsJsonObject().getAsJsonArray("fontList")) {
					if (e.isJsonObject() && e.getAsJsonObject().has("name") && names.add(e.getAsJsonObject().get("name").getAsString())) {
						fonts.add(e);
					}
				}
			}
		}
		if (null != fallbackFont && names.add(fallback)) {
			final JsonObject alias = fallbackFont.deepCopy();
			alias.addProperty("name", fallback);
			fonts.add(alias);
		}
		final JsonObject result = new JsonObject();
		result.add("fontList", fonts);
		m.write(m.file("output", true), result);
	}

	private static JsonObject font(TrueTypeFont ttf) throws IOException {
		final JsonObject font = new JsonObject();
		font.addProperty("name", ttf.getName());
		font.addProperty("family", null == ttf.getNaming() ? "" : String.valueOf(ttf.getNaming().getFontFamily()));
		font.addProperty("style", null == ttf.getNaming() ? "" : String.valueOf(ttf.getNaming().getFontSubFamily()));
		return font;
	}

	/** Opens the PDF and parses every page's content; only the exit code tells the result. */
	static void validate(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			for (PDPage page : doc.getPages()) {
				// reading them parses the page's resource and box objects: a broken one fails here
				page.getResources();
				page.getCropBox();
				new PDFStreamParser(page).parse();
			}
		} catch (IOException e) {
			throw new Main.Fail(Main.NOT_PDF, "invalid PDF: " + e.getMessage());
		}
	}

	/** Re-saves the PDF to the output; with demo true, every page gets a visible DEMO mark. */
	static void transform(Main m) throws IOException {
		try (PDDocument doc = m.load()) {
			if ("true".equalsIgnoreCase(m.arg("demo"))) {
				final PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
				final PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
				alpha.setNonStrokingAlphaConstant(0.3f);
				for (PDPage page : doc.getPages()) {
					final PDRectangle box = page.getCropBox();
					final float size = Math.min(box.getWidth(), box.getHeight()) / 4;
					final float width = font.getStringWidth("DEMO") / 1000 * size;
					try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
						cs.setGraphicsStateParameters(alpha);
						cs.setNonStrokingColor(Color.RED);
						cs.beginText();
						cs.setFont(font, size);
						final Matrix matrix = Matrix.getRotateInstance(Math.toRadians(45), box.getLowerLeftX() + box.getWidth() / 2, box.getLowerLeftY() + box.getHeight() / 2);
						matrix.translate(-width / 2, -size / 3);
						cs.setTextMatrix(matrix);
						cs.showText("DEMO");
						cs.endText();
					}
				}
			}
			Edit.save(m, doc);
		}
	}

	/** One page per image (every frame of a TIFF), the page the image's size in points at 72 dpi. */
	static void convert(Main m) throws IOException {
		final String format = String.valueOf(m.arg("doc-format")).toLowerCase();
		if ("dap".equals(format)) {
			Dap.convert(m);
			return;
		}
		if (!IMAGES.contains(format)) {
			throw new Main.Fail(Main.UNSUPPORTED, "unsupported doc-format: " + format);
		}
		final File input = m.input();
		final File output = m.file("output", true);
		try (PDDocument doc = new PDDocument()) {
			images(doc, input, format);
			doc.save(output);
		}
	}

	/** Adds a page for the image (for every frame of a TIFF) of the given format. */
	static void images(PDDocument doc, File input, String format) throws IOException {
		if (format.startsWith("jp")) {
			try (InputStream in = Files.newInputStream(input.toPath())) {
				addPage(doc, JPEGFactory.createFromStream(doc, in));
			} catch (IOException | IllegalArgumentException e) {
				throw new Main.Fail(Main.NOT_PDF, "not a JPEG image: " + input + ": " + e.getMessage());
			}
		} else {
			try (ImageInputStream in = ImageIO.createImageInputStream(input)) {
				final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext()) {
					throw new Main.Fail(Main.NOT_PDF, "not a readable image: " + input);
				}
				final ImageReader reader = readers.next();
				try {
					reader.setInput(in);
					final int count = format.startsWith("tif") ? reader.getNumImages(true) : 1;
					for (int i = 0; i < count; i++) {
						final BufferedImage image = reader.read(i);
						addPage(doc, LosslessFactory.createFromImage(doc, image));
					}
				} finally {
					reader.dispose();
				}
			}
		}
	}

	private static void addPage(PDDocument doc, PDImageXObject image) throws IOException {
		final PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			cs.drawImage(image, 0, 0);
		}
	}
}
