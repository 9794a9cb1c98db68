// Stand-in for the PDF engine maker's process library: one command line of the engine program.
package com.seldavex.process.module;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One command line of the PDF engine program, built by chained setters.
 *
 * <p>Contract with the engine program (argv as started by {@link PdfioClExecutor}):
 * <pre>
 * &lt;exe&gt; [--&lt;name&gt; &lt;value&gt;]... [--option &lt;key&gt;=&lt;value&gt;]...
 * </pre>
 * <ul>
 * <li>One pair for every field that is set (unset = absent), always in this order: task, target, operation,
 * input, output, password, input-resource, input-resource-type, range, oid, doc-format, thumbnail-max-width,
 * thumbnail-max-height, resolution, keyword, output-type, font-dir, fallback-font, additional-font-info,
 * fallback-pdf, log-dir, timeout, demo. Every name takes exactly one following argv item, which may be
 * empty or start with '-': parse pairwise.</li>
 * <li>Values: target/task/operation as the enums' toString() (lower case, '-' for '_'); input, output,
 * input-resource, font-dir, log-dir as absolute paths (output may be an existing directory: then one file
 * per page is written into it); range in the canonical {@link PdfioRange} form ("all", "3", "0-5,7");
 * oid a decimal long; timeout whole seconds; demo "true" or "false"; the rest as given by the caller.</li>
 * <li>Each {@code option(k, v)} as "--option" "k=v" (split at the first '='), in the order first set; a
 * null value leaves the option out.</li>
 * <li>Exit status 0 = success. A failure exits with its code modulo 256; {@link PdfioClExecutor} reads a
 * status above 127 as status - 256, so the code -11 (wrong or missing password) travels as 245
 * ({@code System.exit(-11)} does that). 124 is the executor's own timeout code.</li>
 * <li>stdout and stderr go to the server log at info level: print nothing on success, one short line on
 * failure.</li>
 * <li>Called with only "--version" the program prints its version and exits 0.</li>
 * </ul>
 */
public class PdfioCl {

	private static final String[] NAMES = {"task", "target", "operation", "input", "output", "password",
			"input-resource", "input-resource-type", "range", "oid", "doc-format", "thumbnail-max-width",
			"thumbnail-max-height", "resolution", "keyword", "output-type", "font-dir", "fallback-font",
			"additional-font-info", "fallback-pdf", "log-dir", "timeout", "demo"};

	private final File exe;

	private final Map<String, Object> args = new HashMap<String, Object>();

	private final Map<String, String> options = new LinkedHashMap<String, String>();

	public PdfioCl(File exe) {
		this.exe = exe;
	}

	private PdfioCl set(String name, Object value) {
		if (null == value) {
			args.remove(name);
		} else {
			args.put(name, value);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String name) {
		return (T) args.get(name);
	}

	public PdfioCl setTask(PdfioTask task) {
		return set("task", null == task ? null : task.toString());
	}

	public PdfioCl setTarget(PdfioTarget target) {
		return set("target", null == target ? null : target.toString());
	}

	public PdfioCl setOperation(PdfioOperation operation) {
		return set("operation", null == operation ? null : operation.toString());
	}

	public PdfioCl setInput(File input) {
		return set("input", input);
	}

	public PdfioCl setOutput(File output) {
		return set("output", output);
	}

	public PdfioCl setPassword(String password) {
		return set("password", password);
	}

	public PdfioCl setInputResource(File inputResource) {
		return set("input-resource", inputResource);
	}

	public PdfioCl setInputResourceType(String inputResourceType) {
		return set("input-resource-type", inputResourceType);
	}

	public PdfioCl setRange(PdfioRange range) {
		return set("range", range);
	}

	public PdfioCl setOid(Long oid) {
		return set("oid", oid);
	}

	public PdfioCl setDocFormat(String docFormat) {
		return set("doc-format", docFormat);
	}

	public PdfioCl setThumbnailMaxWidth(String width) {
		return set("thumbnail-max-width", width);
	}

	public PdfioCl setThumbnailMaxHeight(String height) {
		return set("thumbnail-max-height", height);
	}

	public PdfioCl setResolution(String resolution) {
		return set("resolution", resolution);
	}

	public PdfioCl setKeyword(String keyword) {
		return set("keyword", keyword);
	}

	public PdfioCl setOutputType(String outputType) {
		return set("output-type", outputType);
	}

	public PdfioCl setFontDir(File fontDir) {
		return set("font-dir", fontDir);
	}

	public PdfioCl setFallbackFont(String fallbackFont) {
		return set("fallback-font", fallbackFont);
	}

	public PdfioCl setAdditionalFontInfo(String additionalFontInfo) {
		return set("additional-font-info", additionalFontInfo);
	}

	public PdfioCl setFallbackPdf(String fallbackPdf) {
		return set("fallback-pdf", fallbackPdf);
	}

	public PdfioCl setLogDir(File logDir) {
		return set("log-dir", logDir);
	}

	public PdfioCl setTimeout(int seconds) {
		return set("timeout", seconds);
	}

	public PdfioCl setDemo(boolean demo) {
		return set("demo", demo);
	}

	public PdfioCl option(String key, String value) {
		if (null == value) {
			options.remove(key);
		} else {
			options.put(key, value);
		}
		return this;
	}

	public String getTask() {
		return get("task");
	}

	public String getTarget() {
		return get("target");
	}

	public File getInput() {
		return get("input");
	}

	public File getOutput() {
		return get("output");
	}

	public File getInputResource() {
		return get("input-resource");
	}

	public String getOutputType() {
		return get("output-type");
	}

	public File getLogDir() {
		return get("log-dir");
	}

	public Integer getTimeout() {
		return get("timeout");
	}

	/** The argv to start, see the class comment. */
	public List<String> getCommands() {
		return line(false);
	}

	private List<String> line(boolean mask) {
		List<String> line = new ArrayList<String>();
		line.add(exe.getPath());
		for (String name : NAMES) {
			Object v = args.get(name);
			if (null != v) {
				line.add("--" + name);
				line.add(mask && "password".equals(name) ? "******"
						: v instanceof File ? ((File) v).getAbsolutePath() : v.toString());
			}
		}
		for (Map.Entry<String, String> o : options.entrySet()) {
			line.add("--option");
			line.add(o.getKey() + "=" + o.getValue());
		}
		return line;
	}

	/** The command line for logs, password masked. */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (String a : line(true)) {
			b.append(b.length() == 0 ? "" : " ").append(a.isEmpty() || a.contains(" ") ? '"' + a + '"' : a);
		}
		return b.toString();
	}
}
