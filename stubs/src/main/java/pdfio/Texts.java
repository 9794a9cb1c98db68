// Stands in for the maker's PDF engine program (pdfio): page text, tts script, plain text and text search with Apache PDFBox.
package pdfio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/**
 * Output types: text-meta (default) {@code text.<p>.json} with lines and words in points from the
 * displayed page's top left; tts-script {@code script.<p>.json} with the page's sentences;
 * plaintext, one file with the pages' text separated by form feeds; coordinate, one file with the
 * rectangles of each match of the keyword.
 */
final class Texts extends PDFTextStripper {

	/** Lines of the page, each the text positions in reading order, null where words part. */
	private List<List<TextPosition>> lines;

	private List<TextPosition> line;

	private PDPage page;

	private Texts() throws IOException {
		setSortByPosition(true);
	}

	static void extract(final Main m) throws IOException {
		final String type = null == m.arg("output-type") ? "text-meta" : m.arg("output-type");
		try (PDDocument doc = m.load()) {
			final Texts texts = new Texts();
			final int[] pages = m.pages(doc.getNumberOfPages());
			switch (type) {
			case "text-meta":
				m.jsonPages(pages, "text", p -> texts.meta(doc, p));
				break;
			case "tts-script":
				m.jsonPages(pages, "script", p -> texts.script(doc, p));
				break;
			case "plaintext":
				final StringBuilder text = new StringBuilder();
				for (int p : pages) {
					if (text.length() > 0) {
						text.append('\f');
					}
					text.append(text(texts.page(doc, p), "\n"));
				}
				m.write(m.file("output", true), text.toString());
				break;
			case "coordinate":
				final JsonArray found = new JsonArray();
				final Pattern pattern = pattern(m);
				for (int p : pages) {
					final JsonArray matches = texts.search(doc, p, pattern);
					if (matches.size() > 0) {
						final JsonObject page = new JsonObject();
						page.addProperty("pageIndex", p);
						page.add("matches", matches);
						found.add(page);
					}
				}
				m.write(m.file("output", true), found);
				break;
			default:
				throw new Main.Fail(Main.UNSUPPORTED, "unsupported output type: " + type);
			}
		}
	}

	private List<List<TextPosition>> page(PDDocument doc, int p) throws IOException {
		lines = new ArrayList<List<TextPosition>>();
		line = new ArrayList<TextPosition>();
		page = doc.getPage(p);
		setStartPage(p + 1);
		setEndPage(p + 1);
		getText(doc);
		endLine();
		return lines;
	}

	@Override
	protected void writeString(String text, List<TextPosition> positions) throws IOException {
		if (!line.isEmpty()) {
			line.add(null);
		}
		line.addAll(positions);
	}

	@Override
	protected void writeLineSeparator() throws IOException {
		endLine();
	}

	@Override
	protected void writePageEnd() throws IOException {
		endLine();
	}

	private void endLine() {
		if (!line.isEmpty()) {
			lines.add(line);
		}
		line = new ArrayList<TextPosition>();
	}

	private static boolean gap(TextPosition t) {
		return null == t || t.getUnicode().trim().isEmpty();
	}

	private static String text(List<TextPosition> positions) {
		final StringBuilder s = new StringBuilder();
		for (TextPosition t : positions) {
			s.append(null == t ? " " : t.getUnicode());
		}
		return s.toString().trim();
	}

	private static String text(List<List<TextPosition>> lines, String separator) {
		final StringBuilder s = new StringBuilder();
		for (List<TextPosition> l : lines) {
			s.append(s.length() > 0 ? separator : "").append(text(l));
		}
		return s.toString();
	}

	/**
	 * Box of the positions with text as {x, y, w, h} in points on the displayed page (crop box
	 * turned by /Rotate, origin top left), or null.
	 */
	private JsonObject box(List<TextPosition> positions, JsonObject into) {
		final float width = page.getCropBox().getWidth(), height = page.getCropBox().getHeight();
		final int rotation = page.getRotation();
		double x1 = Double.MAX_VALUE, y1 = Double.MAX_VALUE, x2 = -Double.MAX_VALUE, y2 = -Double.MAX_VALUE;
		for (TextPosition t : positions) {
			if (null == t) {
				continue;
			}
			// Corners of the glyph along its baseline (u) and upwards (v), from the crop box origin.
			final Matrix m = t.getTextMatrix();
			final double ul = Math.hypot(m.getScaleX(), m.getShearY()), vl = Math.hypot(m.getShearX(), m.getScaleY());
			for (int corner = 0; corner < 4; corner++) {
				final double w = (corner & 1) * t.getWidthDirAdj(), h = (corner >> 1) * t.getHeightDir();
				final double x = m.getTranslateX() + w * m.getScaleX() / ul + h * m.getShearX() / vl;
				final double y = m.getTranslateY() + w * m.getShearY() / ul + h * m.getScaleY() / vl;
				final double dx = rotation == 90 ? y : rotation == 180 ? width - x : rotation == 270 ? height - y : x;
				final double dy = rotation == 90 ? x : rotation == 180 ? y : rotation == 270 ? width - x : height - y;
				x1 = Math.min(x1, dx);
				x2 = Math.max(x2, dx);
				y1 = Math.min(y1, dy);
				y2 = Math.max(y2, dy);
			}
		}
		if (x1 > x2) {
			return null;
		}
		into.addProperty("x", Main.round(x1));
		into.addProperty("y", Main.round(y1));
		into.addProperty("w", Main.round(x2 - x1));
		into.addProperty("h", Main.round(y2 - y1));
		return into;
	}

	private JsonObject pageObject(PDDocument doc, int p) {
		final float[] size = Main.size(doc.getPage(p));
		final JsonObject page = new JsonObject();
		page.addProperty("pageIndex", p);
		page.addProperty("w", Main.round(size[0]));
		page.addProperty("h", Main.round(size[1]));
		return page;
	}

	private JsonElement meta(PDDocument doc, int p) throws IOException {
		final List<List<TextPosition>> pageLines = page(doc, p);
		final JsonObject result = pageObject(doc, p);
		result.addProperty("text", text(pageLines, "\n"));
		final JsonArray jsonLines = new JsonArray();
		for (List<TextPosition> l : pageLines) {
			final JsonObject jsonLine = new JsonObject();
			jsonLine.addProperty("text", text(l));
			if (null == box(l, jsonLine)) {
				continue;
			}
			final JsonArray words = new JsonArray();
			List<TextPosition> word = new ArrayList<TextPosition>();
			for (int i = 0; i <= l.size(); i++) {
				if (i < l.size() && !gap(l.get(i))) {
					word.add(l.get(i));
				} else if (!word.isEmpty()) {
					final JsonObject w = new JsonObject();
					w.addProperty("text", text(word));
					box(word, w);
					w.addProperty("fontSize", Main.round(word.get(0).getFontSizeInPt()));
					words.add(w);
					word = new ArrayList<TextPosition>();
				}
			}
			jsonLine.add("words", words);
			jsonLines.add(jsonLine);
		}
		result.add("lines", jsonLines);
		return result;
	}

	private JsonElement script(PDDocument doc, int p) throws IOException {
		final String text = text(page(doc, p), " ");
		final JsonArray script = new JsonArray();
		final BreakIterator sentences = BreakIterator.getSentenceInstance();
		sentences.setText(text);
		for (int start = sentences.first(), end = sentences.next(); end != BreakIterator.DONE; start = end, end = sentences.next()) {
			final String sentence = text.substring(start, end).trim();
			if (!sentence.isEmpty()) {
				script.add(sentence);
			}
		}
		final JsonObject result = new JsonObject();
		result.addProperty("pageIndex", p);
		result.add("script", script);
		return result;
	}

	/**
	 * The keyword comes from --keyword (Base64, standard or URL-safe, when the option encoded is true) or from the input
	 * resource {"keyword": ".."}; options case-sensitive and regex.
	 */
	private static Pattern pattern(Main m) throws IOException {
		String keyword = m.arg("keyword");
		if (null != keyword && m.isTrue("encoded")) {
			keyword = new String(Base64.decodeBase64(keyword), StandardCharsets.UTF_8);
		}
		final File resource = m.file("input-resource", false);
		if (null == keyword && null != resource) {
			final JsonElement k = Main.GSON.fromJson(new String(Files.readAllBytes(resource.toPath()), StandardCharsets.UTF_8), JsonObject.class).get("keyword");
			keyword = null == k ? null : k.getAsString();
		}
		if (null == keyword || keyword.isEmpty()) {
			throw new Main.Fail(Main.BAD_ARGS, "no keyword");
		}
		final int flags = m.isTrue("case-sensitive") ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		try {
			return Pattern.compile(m.isTrue("regex") ? keyword : Pattern.quote(keyword), flags);
		} catch (PatternSyntaxException e) {
			throw new Main.Fail(Main.BAD_ARGS, "bad regex: " + e.getDescription());
		}
	}

	private JsonArray search(PDDocument doc, int p, Pattern pattern) throws IOException {
		// The page text with the text position of each character (null for word and line breaks).
		final StringBuilder text = new StringBuilder();
		final List<TextPosition> at = new ArrayList<TextPosition>();
		final List<Integer> lineOf = new ArrayList<Integer>();
		final List<List<TextPosition>> pageLines = page(doc, p);
		for (int n = 0; n < pageLines.size(); n++) {
			if (n > 0) {
				text.append('\n');
				at.add(null);
				lineOf.add(-1);
			}
			for (TextPosition t : pageLines.get(n)) {
				final String s = null == t ? " " : t.getUnicode();
				text.append(s);
				for (int i = 0; i < s.length(); i++) {
					at.add(t);
					lineOf.add(n);
				}
			}
		}
		final JsonArray matches = new JsonArray();
		final Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			if (matcher.end() == matcher.start()) {
				continue;
			}
			final JsonArray rects = new JsonArray();
			List<TextPosition> part = new ArrayList<TextPosition>();
			for (int i = matcher.start(); i <= matcher.end(); i++) {
				if (i < matcher.end() && (part.isEmpty() || lineOf.get(i).intValue() == lineOf.get(i - 1).intValue())) {
					part.add(at.get(i));
					continue;
				}
				final JsonObject rect = box(part, new JsonObject());
				if (null != rect) {
					rects.add(rect);
				}
				part = new ArrayList<TextPosition>();
				if (i < matcher.end()) {
					part.add(at.get(i));
				}
			}
			final JsonObject match = new JsonObject();
			match.addProperty("text", matcher.group());
			match.add("rects", rects);
			matches.add(match);
		}
		return matches;
	}
}
