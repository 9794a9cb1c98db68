// Stands in for the maker's PDF engine program (pdfio): the sign target, signature placeholders, injected signature bytes and signed content with Apache PDFBox.
package pdfio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * sign/apply/preoccupy: an empty signature field named by the first "title" of the input resource,
 * written with a zero-filled /Contents, and &lt;output&gt;.con = the bytes its /ByteRange covers.
 * sign/apply/inject: the input resource's "signData" written into that placeholder. sign/extract:
 * output type signData = [{"signTitle","signData"(Base64)}], message = the signed bytes of the
 * signature named by target.signTitle.
 */
final class Sign {

	/** Bytes reserved for the signature in /Contents. */
	private static final int SIZE = 16384;

	private Sign() {
	}

	static void run(Main m) throws IOException {
		final String job = m.arg("task") + "/" + (null == m.arg("operation") ? m.arg("output-type") : m.arg("operation"));
		switch (job) {
		case "apply/preoccupy": preoccupy(m); break;
		case "apply/inject": inject(m); break;
		case "extract/signData": signData(m); break;
		case "extract/message": message(m); break;
		default: throw new Main.Fail(Main.UNSUPPORTED, "unsupported sign job: " + job);
		}
	}

	private static void preoccupy(Main m) throws IOException {
		final JsonElement json = m.inputResource();
		final JsonObject first = (json.isJsonArray() ? json.getAsJsonArray().get(0) : json).getAsJsonObject();
		final String title = first.get("title").getAsString();
		final File output = m.file("output", true);
		output.getAbsoluteFile().getParentFile().mkdirs();
		try (PDDocument doc = m.load(); SignatureOptions options = new SignatureOptions();
				OutputStream out = new FileOutputStream(output)) {
			final PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setName(title);
			signature.setSignDate(Calendar.getInstance());
			options.setPreferredSignatureSize(SIZE);
			doc.addSignature(signature, options);
			for (PDSignatureField field : doc.getSignatureFields()) {
				if (field.getCOSObject().getDictionaryObject("V") == signature.getCOSObject()) {
					field.setPartialName(title);
				}
			}
			final ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
			Files.write(new File(output.getPath() + ".con").toPath(), external.getContent().readAllBytes());
			external.setSignature(new byte[0]);
		}
	}

	private static void inject(Main m) throws IOException {
		final JsonObject json = m.inputResource().getAsJsonObject();
		final String data = json.get("signData").getAsString();
		final String title = json.has("signTitle") ? json.get("signTitle").getAsString() : null;
		byte[] token;
		try {
			token = Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			try {
				token = Hex.decodeHex(data);
			} catch (DecoderException x) {
				token = data.getBytes(StandardCharsets.UTF_8);
			}
		}
		final byte[] file = Files.readAllBytes(m.input().toPath());
		int[] range = null;
		try (PDDocument doc = m.load()) {
			for (PDSignatureField field : doc.getSignatureFields()) {
				final PDSignature s = field.getSignature();
				if (null != s && isEmpty(s.getContents()) && (null == title || title.equals(title(field, s)))) {
					range = s.getByteRange();
				}
			}
		}
		if (null == range || range.length != 4) {
			throw new Main.Fail(Main.BAD_ARGS, "no empty signature" + (null == title ? "" : " named " + title));
		}
		final byte[] hex = new String(Hex.encodeHex(token)).getBytes(StandardCharsets.US_ASCII);
		// The gap from range[1] to range[2] is "<" hex digits ">".
		if (hex.length > range[2] - range[1] - 2) {
			throw new Main.Fail(Main.BAD_ARGS, "signData of " + token.length + " bytes does not fit the placeholder");
		}
		System.arraycopy(hex, 0, file, range[1] + 1, hex.length);
		m.write(m.file("output", true), file);
	}

	private static void signData(Main m) throws IOException {
		final JsonArray all = new JsonArray();
		try (PDDocument doc = m.load()) {
			for (PDSignatureField field : doc.getSignatureFields()) {
				final PDSignature s = field.getSignature();
				if (null == s || isEmpty(s.getContents())) {
					continue;
				}
				final JsonObject one = new JsonObject();
				one.addProperty("signTitle", title(field, s));
				one.addProperty("signData", Base64.getEncoder().encodeToString(der(s.getContents())));
				all.add(one);
			}
		}
		m.write(m.file("output", true), all);
	}

	private static void message(Main m) throws IOException {
		final String title = m.inputResource().getAsJsonObject().getAsJsonObject("target").get("signTitle").getAsString();
		final byte[] file = Files.readAllBytes(m.input().toPath());
		try (PDDocument doc = m.load()) {
			for (PDSignatureField field : doc.getSignatureFields()) {
				final PDSignature s = field.getSignature();
				if (null != s && title.equals(title(field, s))) {
					m.write(m.file("output", true), s.getSignedContent(file));
					return;
				}
			}
		}
		throw new Main.Fail(Main.BAD_ARGS, "no signature named " + title);
	}

	/** The signature's /Name, else the field's name. */
	private static String title(PDSignatureField field, PDSignature s) {
		return null == s.getName() ? field.getPartialName() : s.getName();
	}

	private static boolean isEmpty(byte[] contents) {
		for (byte b : contents) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The DER object at the start of /Contents without the zeros that fill the placeholder; a BER
	 * object of indefinite length ends with zero bytes of its own and is given whole.
	 */
	private static byte[] der(byte[] contents) {
		if (contents.length < 2 || contents[0] != 0x30 || (contents[1] & 0xff) == 0x80) {
			return contents;
		}
		int len = contents[1] & 0xff, head = 2;
		if (len > 0x80) {
			final int n = len & 0x7f;
			for (len = 0; head < 2 + n; head++) {
				len = len << 8 | contents[head] & 0xff;
			}
		}
		return Arrays.copyOf(contents, Math.min(contents.length, head + len));
	}
}
