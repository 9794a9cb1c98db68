/*
 * Adds watermark changes to PDFs and renders watermark previews as PNG files. Watermarks are
 * applied by wrapping the caller's JSON as {"watermark": ...}. For a main document that JSON goes
 * to PdfService; for DAP resource files it goes through the pdfio builder, and the output
 * overwrites each file in place. A preview gets its page size and resolution from defaults or from
 * the document's page layout, and a PNG already cached under that key is reused, but only when a
 * document is given. Otherwise a blank PDF of that size is built from the template text loaded at
 * startup, the changes JSON is applied to it, and its first page is rendered as a transparent PNG.
 */
package com.seldavex.pdf.sd.watermark;

import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsCore;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.pdf.sd.core.util.StreamdocsUtils;
import com.seldavex.pdf.sd.dap.DapService;
import com.seldavex.pdf.sd.doc.PageService;
import com.seldavex.pdf.sd.doc.PdfService;
import com.seldavex.pdf.sd.render.RenderingService;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class WatermarkService {
	/**
	 * The defaults are strings because they go straight into file names and into the template
	 * text.
	 */
	private static final String DEFAULT_PAGE_WIDTH = "595";
	private static final String DEFAULT_PAGE_HEIGHT = "842";
	private static final String DEFAULT_PAGE_RESOLUTION = "481535";
	@Autowired private RenderingService renderingService;
	@Autowired private PdfService pdfService;
	@Autowired private PageService pageService;
	@Autowired private DapService dapService;
	@Autowired private Gson gson;
	@Autowired private SdPdfioCls cls;
	
	
	private String templatePdf;
	@Value("classpath:pdf/watermark-template.txt")
	void loadTemplatePdf(Resource templatePdfResource) throws IOException {
		Reader reader = null;
		try {
			this.templatePdf = FileCopyUtils.copyToString(reader = new InputStreamReader(templatePdfResource.getInputStream(), StreamdocsConstants.defaultCharset()));
		} finally {
			Closer.closeQuietly(new Closeable[]{reader});
		}
	}

	
	/**
	 * The watermark must already be a JSON value. For example, {"text":"A"} becomes
	 * {"watermark":{"text":"A"}}. The extra 16 of capacity covers the 14 wrapper characters that
	 * are added.
	 */
	private void apply(PdfResource pdf, String watermark) {
		pdfService.applyChanges(pdf, new StringBuilder(watermark.length() + 16).append("{\"watermark\":").append(watermark).append('}').toString());
	}
	public void applyWatermark(PdfResource pdf, String watermark) throws IOException {
		if (watermark == null || watermark.length() == 0) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("워터마크 정보가 입력되지 않았습니다.");
		}
		apply(pdf, watermark);
	}
	/**
	 * Each map's "path" entry names a file. Entries that are not an existing file, or whose name
	 * is not a PDF, are logged and skipped. No output path is set on the builder, so the module
	 * picks one; that result is copied over the input file and then deleted. If one file fails,
	 * the files changed before it stay changed.
	 */
	public void applyDapWatermark(PdfResource pdf, String watermark) throws IOException {
		if (watermark == null || watermark.length() == 0) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("워터마크 정보가 입력되지 않았습니다.");
		}
		List<Map<String, String>> pdfs = dapService.fetchDapResources(pdf);
		for (Map<String, String> map : pdfs) {
			String inputPath = map.get("path");
			File input = new File(inputPath);
			if (!input.isFile() || !FileNameUtils.isPdfFile(inputPath)) {
				LoggerFactory.getLogger(StreamDocsCore.class).debug("Ignored [{}] applyDapWatermark[{}]", pdf.getId(), input);
				continue;
			}
			String outputPath = cls.of(null)
			.setInput(input)
			.setTarget(PdfioTarget.CHANGE)
			.setTask(PdfioTask.APPLY)
			.setInputResourceContents(new StringBuilder(watermark.length() + 16).append("{\"watermark\":").append(watermark).append('}'))
			.execute().getAbsolutePath();
			FileUtils.copyFile(outputPath, inputPath);
			FileUtils.deleteFile(outputPath);		
		}		
	}
	
	/**
	 * With no document, the default size and resolution are used, and the cached PNG is never
	 * reused, so a new rendering is built on every call.
	 */
	public File getWatermarkRendering(String pageIdx, String zoom, String changes, String host, Boolean temporary) throws IOException {
		return getWatermarkRendering(null, pageIdx, zoom, changes, host, temporary);
	}
	public File getWatermarkRendering(PdfResource pdf, String pageIdx, String zoom, String changes, String host, Boolean temporary) throws IOException {
		String width = DEFAULT_PAGE_WIDTH, height = DEFAULT_PAGE_HEIGHT, resolution = DEFAULT_PAGE_RESOLUTION;
		if (pdf != null) {	
			// pageIdx must parse as an int, otherwise NumberFormatException is thrown.
			Map<String, Object> layoutInfo = extractPageLayout(pdf, Integer.parseInt(pageIdx));
			width = layoutInfo.get("w").toString();
			height = layoutInfo.get("h").toString();
			// Gson reads JSON numbers in a Map as Double, so "595.0" becomes "595" and "612.5"
			// becomes "612", which truncates rather than rounds.
			if (width.contains(".")) width = width.substring(0, width.lastIndexOf("."));
			if (height.contains(".")) height = height.substring(0, height.lastIndexOf("."));
			resolution = Long.toString(renderingService.optimizeResolution(pdf, pageIdx, zoom));
		}
		File rendering = getRenderingFile(width, height, resolution, host, temporary);
		// The cache key is width, height, resolution and host directory.
		if (rendering.exists() && pdf!=null) return rendering;

		return extractWatermarkRendering(applyWatermarkJson(getEmptyPdf(width, height), pageIdx, changes), rendering, resolution);
	}
	@SuppressWarnings("unchecked")
	private Map<String, Object> extractPageLayout(PdfResource resource, int pageIdx) throws IOException {
		return (Map<String, Object>)(((List<Map<String, Object>>)((Map<String, Object>)gson.fromJson(FileUtils.readFileToString(pageService.extractPageLayout(resource, false, false), StreamdocsConstants.defaultCharset()), Map.class))
				.get("layout"))
				.get(pageIdx))
				.get("bbox");
	}
	/**
	 * With LITERAL the placeholders are matched as plain text, and quoteReplacement keeps any '$'
	 * or '\' in a size from being read as a group reference.
	 */
	private Pattern patternWidth = Pattern.compile("WIDTH", Pattern.LITERAL);
	private Pattern patternHeight = Pattern.compile("HEIGHT", Pattern.LITERAL);
	/**
	 * One blank PDF is kept per size in the cache directory. It is written only the first time,
	 * with every WIDTH and HEIGHT placeholder in the template filled in, and reused after that.
	 */
	File getEmptyPdf(String width, String height) throws IOException {
		File empty = createEmptyPdf(width, height);
		if (FileUtils.exists(empty)) {
			return empty;
		}
		String pdf = this.templatePdf;
		pdf = patternWidth.matcher(pdf).replaceAll(Matcher.quoteReplacement(width));
		pdf = patternHeight.matcher(pdf).replaceAll(Matcher.quoteReplacement(height));
		FileUtils.saveAs(empty, pdf, true);
		LoggerFactory.getLogger(StreamDocsCore.class).info("Created watermark-empty-pdf[{}]", empty);
		
		return empty;		
	}
	private File applyWatermarkJson(File empty, String pageIdx, String changes) throws IOException {
		// pageIdx becomes part of a file name, so it must be one path segment. For example, "3"
		// gives watermark.3.pdf in the temp directory.
		if (pageIdx == null || !isPathSegment(pageIdx)) {
			throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("pageIdx is not a valid page index");
		}
		String watermarkTempDir = StreamdocsUtils.watermarkTempDir();
		File pdf = new File(watermarkTempDir, "watermark." + pageIdx + ".pdf");
		return cls.of(null)
			.setTarget(PdfioTarget.CHANGE)
			.setTask(PdfioTask.APPLY)
			.setInput(empty.getAbsoluteFile())
			.setOutput(pdf.getAbsoluteFile())
			.setInputResourceType("json")
			.setInputResourceContents(changes)
			.execute();		
	}
	/**
	 * The range "0" renders only the first page, with a transparent background and no annotations.
	 * After the PNG is copied to its cache path, the whole directory holding the applied PDF is
	 * deleted.
	 */
	private File extractWatermarkRendering(File applied, File rendering, String resolution) throws IOException {
		File output = cls.ofRoot(applied.getParentFile())
				.setTarget(PdfioTarget.RENDERING)
				.setTask(PdfioTask.EXTRACT)
				.setInput(applied.getAbsoluteFile())
				.setRange("0")
				.renderOption("png", resolution, null)
				.option("transparent", "true")
				.option("render-annots", "false")
				.execute();
		if (!output.isFile()) {
			throw new StreamDocsException(SdErrors.PROCESS_FAILED).message("워터마크 렌더링 파일을 생성하지 못했습니다.");
		}
		FileUtils.copyFile(output, rendering);
		FileUtils.deleteDir(applied.getParent());
		return rendering;
	}
	/**
	 * Only builds the path and does not create a file. For example, 595 and 842 give
	 * empty.595.842.pdf.
	 */
	private File createEmptyPdf(String width, String height) {
		return new File(
				StreamdocsSettings.watermarkCacheDir(), 
				new StringBuilder(64).append("empty.").append(width).append('.').append(height).append(".pdf").toString());
	}
	/**
	 * Temporary renderings go to the temp directory with no host segment. Otherwise the path is
	 * today's cache directory, plus a host subdirectory when one is given, for example
	 * rendering.595.842.R.png. temporary must not be null, because it is unboxed.
	 */
	private File getRenderingFile(String width, String height, String resolution, String ip, Boolean temporary) {
		StringBuilder path = new StringBuilder(256);
		if (temporary)	path.append(StreamdocsUtils.watermarkTempDir());
		else {
			path.append(StreamdocsUtils.watermarkCacheDirPathToday());
			if(StringUtils.isNotEmpty(ip)) {
				if (!isPathSegment(ip)) {
					throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("host is not a valid directory name");
				}
				path.append('/').append(ip);
			}
		}
		return new File(
				path.append('/').append("rendering.").append(width).append('.').append(height).append('.').append(resolution).append(".png").toString());
	}
	/**
	 * Rejects any '/' or '\' and the exact names "." and "..". So "a..b" and "" pass, while "../x"
	 * fails.
	 */
	private static boolean isPathSegment(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !".".equals(name) && !"..".equals(name);
	}
}
