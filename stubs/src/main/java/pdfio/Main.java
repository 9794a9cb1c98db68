// Stands in for the maker's PDF engine program (pdfio): command line, page ranges, exit codes; the work is done with Apache PDFBox.
package pdfio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.seldavex.process.module.PdfioRange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * {@code pdfio --task <task> --target <target> [--<name> <value>]... [--option key=value]...}.
 * Exit codes: 0 ok, 1 internal error, 2 bad arguments or page out of range, 3 input missing, 4 not
 * a PDF, 5 unsupported target/task, 245 (-11 as a signed byte) wrong or missing password.
 */
public final class Main {

	static final int BAD_ARGS = 2, NO_INPUT = 3, NOT_PDF = 4, UNSUPPORTED = 5, PASSWORD = 245;

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** A failure with the exit code to end with. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Writes one page's output to the given file. */
	interface PageOut {
		void write(int page, File file) throws IOException;
	}

	/** One page's JSON. */
	interface PageJson {
		JsonElement page(int page) throws IOException;
	}

	final Map<String, String> args = new HashMap<String, String>();

	final Map<String, String> options = new HashMap<String, String>();

	/** The pages' origins once a DAP input is loaded, else null. */
	JsonArray pageDescription;

	public static void main(String[] argv) {
		int code;
		try {
			code = new Main().run(argv);
		} catch (Fail e) {
			System.err.println("pdfio: " + e.getMessage());
			code = e.code;
		} catch (NumberFormatException e) {
			System.err.println("pdfio: bad number: " + e.getMessage());
			code = BAD_ARGS;
		} catch (Throwable e) {
			System.err.println("pdfio: " + e);
			code = 1;
		}
		System.exit(code);
	}

	int run(String[] argv) throws IOException {
		if (argv.length == 1 && "--version".equals(argv[0])) {
			System.out.println("pdfio 1.0 (Apache PDFBox " + org.apache.pdfbox.util.Version.getVersion() + ")");
			return 0;
		}
		for (int i = 0; i < argv.length; i += 2) {
			if (!argv[i].startsWith("--") || i + 1 >= argv.length) {
				throw new Fail(BAD_ARGS, "bad argument: " + argv[i]);
			}
			final String name = argv[i].substring(2);
			if ("option".equals(name)) {
				final int eq = argv[i + 1].indexOf('=');
				if (eq < 1) {
					throw new Fail(BAD_ARGS, "bad option: " + argv[i + 1]);
				}
				options.put(argv[i + 1].substring(0, eq), argv[i + 1].substring(eq + 1));
			} else {
				args.put(name, argv[i + 1]);
			}
		}
		if (null == arg("target") || null == arg("task")) {
			throw new Fail(BAD_ARGS, "missing --target or --task");
		}
		final String job = arg("target") + "/" + arg("task");
		switch (job) {
		case "authority/extract": Info.authority(this); break;
		case "document/extract": Info.document(this); break;
		case "annotation/extract": Info.annotations(this); break;
		case "outline/extract": Info.outline(this); break;
		case "available-font-list/generate": Info.fontList(this); break;
		case "pdf/validation": Info.validate(this); break;
		case "pdf/transform": Info.transform(this); break;
		case "pdf/convert": Info.convert(this); break;
		case "rendering/extract":
		case "thumbnail/extract":
		case "preload-image/extract": Render.images(this); break;
		case "text/extract": Texts.extract(this); break;
		case "page/extract": Pages.extract(this); break;
		case "page/merge": Pages.merge(this); break;
		case "dynamic-form/apply": Pages.dynamicForm(this); break;
		case "page-description/extract": Dap.pageDescription(this); break;
		case "sign/apply":
		case "sign/extract": Sign.run(this); break;
		case "change/apply":
		case "change/extract": Edit.change(this); break;
		case "embedded-file/extract":
		case "embedded-file/apply": Edit.embeddedFiles(this); break;
		case "acroform/extract":
		case "acroform/apply":
		case "acroform/transform": Forms.acroform(this); break;
		default: throw new Fail(UNSUPPORTED, "unsupported target/task: " + job);
		}
		return 0;
	}

	String arg(String name) {
		return args.get(name);
	}

	String option(String key, String defaultValue) {
		final String v = options.get(key);
		return null == v ? defaultValue : v;
	}

	boolean isTrue(String key) {
		return "true".equalsIgnoreCase(options.get(key));
	}

	File file(String name, boolean required) {
		final String v = args.get(name);
		if (null == v || v.isEmpty()) {
			if (required) {
				throw new Fail(BAD_ARGS, "missing --" + name);
			}
			return null;
		}
		return new File(v);
	}

	File input() {
		final File in = file("input", true);
		if (!in.isFile()) {
			throw new Fail(NO_INPUT, "input not found: " + in);
		}
		return in;
	}

	PDDocument load() throws IOException {
		final File in = input();
		final String password = arg("password");
		try {
			if (Dap.is(in)) {
				// every target works on the assembled PDF
				return Loader.loadPDF(Dap.assemble(this, in, pageDescription = new JsonArray()));
			}
			return Loader.loadPDF(in, null == password ? "" : password);
		} catch (InvalidPasswordException e) {
			throw new Fail(PASSWORD, "wrong or missing password: " + in);
		} catch (IOException e) {
			throw new Fail(NOT_PDF, "not a PDF: " + in + ": " + e.getMessage());
		}
	}

	/**
	 * 0-based pages of --range ("all" when absent), as {@link PdfioRange#pages(int)} gives them; no
	 * page at all is an error.
	 */
	int[] pages(int count) {
		final String range = null == arg("range") ? "all" : arg("range");
		final int[] pages = pages(range, count);
		if (pages.length == 0) {
			throw new Fail(BAD_ARGS, "no page of range " + range + " in a document of " + count + " pages");
		}
		return pages;
	}

	/** 0-based pages of the range text in a document of count pages; a bad range is a bad argument. */
	static int[] pages(String range, int count) {
		try {
			return PdfioRange.create(range).pages(count);
		} catch (IllegalArgumentException e) {
			throw new Fail(BAD_ARGS, e.getMessage());
		}
	}

	/**
	 * Output directory: one file per page named by {@code name}. Output file: the first page only.
	 */
	void perPage(int[] pages, IntFunction<String> name, PageOut out) throws IOException {
		final File output = file("output", true);
		if (output.isDirectory()) {
			for (int p : pages) {
				out.write(p, new File(output, name.apply(p)));
			}
		} else {
			out.write(pages[0], output);
		}
	}

	/**
	 * Output directory: {@code <prefix>.<page>.json} per page, each a single JSON object. Output
	 * file: the object for one page, an array for several.
	 */
	void jsonPages(int[] pages, String prefix, PageJson json) throws IOException {
		final File output = file("output", true);
		if (output.isDirectory()) {
			for (int p : pages) {
				write(new File(output, prefix + "." + p + ".json"), json.page(p));
			}
		} else if (pages.length == 1) {
			write(output, json.page(pages[0]));
		} else {
			final JsonArray all = new JsonArray();
			for (int p : pages) {
				all.add(json.page(p));
			}
			write(output, all);
		}
	}

	/** The JSON of the --input-resource file. */
	JsonElement inputResource() throws IOException {
		final File ir = file("input-resource", true);
		if (!ir.isFile()) {
			throw new Fail(NO_INPUT, "input resource not found: " + ir);
		}
		return GSON.fromJson(new String(Files.readAllBytes(ir.toPath()), StandardCharsets.UTF_8), JsonElement.class);
	}

	void write(File file, JsonElement json) throws IOException {
		write(file, GSON.toJson(json));
	}

	void write(File file, String text) throws IOException {
		write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	void write(File file, byte[] bytes) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** Width and height in points as displayed: the crop box, turned by /Rotate. */
	static float[] size(PDPage page) {
		final PDRectangle box = page.getCropBox();
		return page.getRotation() % 180 == 0
				? new float[] {box.getWidth(), box.getHeight()}
				: new float[] {box.getHeight(), box.getWidth()};
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}
}
