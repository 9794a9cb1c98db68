/*
 * Builds SdPdfioClContext objects, with one factory method per pdfio target. The private of method
 * starts every context as an EXTRACT task with the library path, log and font directories,
 * timeout, fallback font and demo flag taken from settings. When a resource is given, it also sets
 * the resource's input file and password. Each public factory then sets the target and, where
 * needed, the task, options or output. Every context carries the builder and executor, and takes
 * its retry limit from configuration when it is created.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.common.lang.Convertable;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.repo.SdFileRepository;
import com.seldavex.pdf.sd.core.util.ConfigCache;
import com.seldavex.pdf.sd.core.util.SdConfigCaches;
import com.seldavex.process.module.PdfioCl;
import com.seldavex.process.module.PdfioOperation;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SdPdfioCls {

	private final SdPdfioClExecutor executor;

	private final SdPdfioClBuilder builder;

	private final SdFileRepository fileRepository;

	/**
	 * Retry limit read from "com.seldavex.pdf.pdfio.maxRetry", defaulting to "2"; the value is
	 * converted with Integer.parseInt.
	 */
	private final ConfigCache<Integer> maxRetry;

	@Autowired
	SdPdfioCls(SdPdfioClExecutor executor,
	           SdPdfioClBuilder builder,
	           SdFileRepository fileRepository) {
		this.executor = executor;
		this.builder = builder;
		this.fileRepository = fileRepository;

		this.maxRetry = new ConfigCache<Integer>("com.seldavex.pdf.pdfio.maxRetry", "2", new Convertable<String, Integer>() {
			@Override
			public Integer convert(String from) {
				return Integer.parseInt(from);
			}
		});
	}

	/**
	 * For work without a document: no input or password is set, and the root is used as given
	 * instead of a cache directory.
	 */
	public SdPdfioClContext ofRoot(File root) {
		return of(null, root);
	}

	public SdPdfioClContext of(PdfResource resource) {
		// The repository's cache directory for the resource becomes the context root.
		return of(resource, fileRepository.cacheDir(resource));
	}

	private SdPdfioClContext of(PdfResource resource, File root) {
		PdfioCl cl = new PdfioCl(StreamdocsSettings.pdfLibPath())
				.setTask(PdfioTask.EXTRACT)
				.setLogDir(new File(StreamdocsSettings.pdfCommandLogDir()))
				.setTimeout(SdConfigCaches.global().timeout())
				.setFallbackFont(StreamdocsSettings.fallbackFont())
				.setFontDir(new File(StreamdocsSettings.fontDir()))
				.setDemo(StreamdocsSettings.demo());

		// Input and password are set only when a resource is given; the password is chosen from
		// the document password and the resource password by StringUtils.defaultIfEmpty.
		if (null != resource) {
			cl.setInput(resource.resource()).setPassword(StringUtils.defaultIfEmpty(resource.getDocPassword(), resource.getPassword()));

			// Only DAP resources get a fallback PDF.
			if (resource.isDap()) {
				cl.setFallbackPdf(StreamdocsSettings.fallbackPdf());
			}
		}

		// The builder and executor passed here let the context prepare its workspace and run
		// itself; maxRetry.get() is called once per context.
		return new SdPdfioClContext(builder, executor, root, resource, cl)
				.setMaxRetry(maxRetry.get());
	}

	public SdPdfioClContext auth(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.AUTHORITY);
	}

	public SdPdfioClContext document(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.DOCUMENT);
	}

	public SdPdfioClContext thumbnail(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.THUMBNAIL);
	}

	public SdPdfioClContext preload(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.PRELOAD_IMAGE);
	}

	@Deprecated
	public SdPdfioClContext layout(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.LAYOUT);
	}

	public SdPdfioClContext rendering(PdfResource resource) {
		// Image size limits and the zoom multiplier are read from settings when the context is
		// built and passed as command options.
		return of(resource).setTarget(PdfioTarget.RENDERING)
		                   .option("min-width", StreamdocsSettings.renderingImageMinWidth())
		                   .option("max-width", StreamdocsSettings.renderingImageMaxWidth())
		                   .option("min-height", StreamdocsSettings.renderingImageMinHeight())
		                   .option("max-height", StreamdocsSettings.renderingImageMaxHeight())
		                   .option("zoom-multiplier", StreamdocsSettings.renderingImageZoomMultiplier());
	}

	public SdPdfioClContext text(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.TEXT);
	}

	public SdPdfioClContext annotation(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.ANNOTATION);
	}

	public SdPdfioClContext outline(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.OUTLINE);
	}

	public SdPdfioClContext embeddedFile(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.EMBEDDED_FILE);
	}

	public SdPdfioClContext changeApply(PdfResource resource) {
		// Same as change, but with the APPLY task instead of EXTRACT.
		return this.change(resource).setTask(PdfioTask.APPLY);
	}

	public SdPdfioClContext change(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.CHANGE);
	}

	public SdPdfioClContext validation(PdfResource resource) {
		// The task name is also passed as the suffix; PDF with VALIDATION is one of the pairs the
		// executor never publishes events for.
		return of(resource).setTarget(PdfioTarget.PDF).setTask(PdfioTask.VALIDATION).suffix(PdfioTask.VALIDATION.toString());
	}

	public SdPdfioClContext acroform(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.ACROFORM);
	}

	public SdPdfioClContext fontList() {
		// The null argument selects the PdfResource overload, so no input is set; without a
		// resource no event is published, and AVAILABLE_FONT_LIST with GENERATE is on the excluded
		// list as well.
		return of(null).setTarget(PdfioTarget.AVAILABLE_FONT_LIST)
		               .setTask(PdfioTask.GENERATE)
		               .setAdditionalFontInfo(StreamdocsSettings.additionalFontInfoJsonPath());
	}

	public SdPdfioClContext pdf(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.PDF);
	}

	public SdPdfioClContext page(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.PAGE);
	}

	@Deprecated
	public SdPdfioClContext pageDescription(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.PAGE_DESCRIPTION);
	}
	
	@Deprecated
	public SdPdfioClContext textApply(PdfResource resource) {
		return this.text(resource).setTask(PdfioTask.APPLY).setOperation(PdfioOperation.REPLACE);
	}

	public SdPdfioClContext dynamicForm(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.DYNAMIC_FORM);
	}

	@Deprecated
	public SdPdfioClContext watermark(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.WATERMARK);
	}

	public SdPdfioClContext demoWatermarkApply(PdfResource resource) {
		// A TRANSFORM of the PDF target whose input is resource.resource() and whose output is a
		// file of the same name in the resource's cache directory; resource must not be null,
		// because it is dereferenced here.
		return of(resource).setTask(PdfioTask.TRANSFORM).setTarget(PdfioTarget.PDF)
		                   .setInput(resource.resource())
		                   .setOutput(new File(resource.cacheDir(), resource.resource().getName()))
		                   .setDownload(true);
	}

	public SdPdfioClContext sign(PdfResource resource) {
		return of(resource).setTarget(PdfioTarget.SIGN);
	}
}
