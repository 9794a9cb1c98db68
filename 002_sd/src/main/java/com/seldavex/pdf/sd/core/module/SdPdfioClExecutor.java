/*
 * Runs pdfio command lines described by SdPdfioClContext objects and moves their output to each
 * context's output location. taskOf creates the workspace and command context at once, then
 * returns a Runnable that executes the command, deploys the output, publishes an SdPdfioClEvent
 * and clears the workspace even when a step throws. execute and async both get the file through
 * the repository's asyncFind; execute waits on it and turns failures into StreamDocsException. On
 * failure, resources are backed up for every command except authority extraction; on success, only
 * when StreamdocsSettings.keepInputResource() is true.
 */
package com.seldavex.pdf.sd.core.module;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.repo.FileMover;
import com.seldavex.pdf.sd.core.repo.SdFileRepository;
import com.seldavex.process.core.ProcessException;
import com.seldavex.process.module.CommandLineStatus;
import com.seldavex.process.module.PdfioCl;
import com.seldavex.process.module.PdfioClContext;
import com.seldavex.process.module.PdfioClExecutor;
import com.seldavex.process.module.PdfioClExecutorBackupListenable;
import com.seldavex.process.module.PdfioClExecutorListenable;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.seldavex.process.module.support.PdfioClResourceBackup;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Component
class SdPdfioClExecutor {

	protected final transient Logger log = LoggerFactory.getLogger(SdPdfioClContext.class);

	private final PdfioClExecutor executor;

	private final ApplicationEventPublisher publisher;

	/**
	 * Target and task pairs that never produce an event. The TreeSet uses
	 * SdPdfioClEventTargetComparator instead of equals, so contains finds any context with the
	 * same target and task strings.
	 */
	private final Set<SdPdfioClEventTarget> excludeEvents;

	private final SdFileRepository fileRepository;

	/**
	 * Maps a target name to the pattern that selects and orders its per-page output files in
	 * deployMultiRange.
	 */
	private final Map<String, Filter> fileFilters;

	/**
	 * For these targets the page files are moved one by one but never concatenated into a JSON
	 * array.
	 */
	private final Set<String> excludeConcatTargets;

	private final SdPdfioClBuilder builder;

	private final FileMover mover;

	@Autowired
	SdPdfioClExecutor(
			ApplicationEventPublisher publisher,
			SdConfigPdfioRetryCodes retryCodes,
			SdFileRepository fileRepository,
			SdPdfioClBuilder builder,
			FileMover sdFileMover
	) {
		this.publisher = publisher;
		this.fileRepository = fileRepository;
		this.builder = builder;
		executor = buildExecutor(retryCodes);

		excludeEvents = new TreeSet<SdPdfioClEventTarget>(new SdPdfioClEventTargetComparator());
		excludeEvents.add(new SimpleTarget(PdfioTarget.AUTHORITY, PdfioTask.EXTRACT));
		excludeEvents.add(new SimpleTarget(PdfioTarget.AVAILABLE_FONT_LIST, PdfioTask.GENERATE));
		excludeEvents.add(new SimpleTarget(PdfioTarget.PDF, PdfioTask.VALIDATION));

		fileFilters = new HashMap<String, Filter>();
		// Group 2 must capture the page number that Filter.compare parses; for example,
		// "script.12.json" matches and gives "12".
		fileFilters.put(PdfioTarget.TEXT.toString(), new Filter("(text|script)[.](\\d+)[.]json"));
		fileFilters.put(PdfioTarget.ANNOTATION.toString(), new Filter("(annotation)[.](\\d+)[.]json"));
		fileFilters.put(PdfioTarget.RENDERING.toString(), new Filter("(rendering)[.](\\d+)[.].*"));

		excludeConcatTargets = new HashSet<String>(Arrays.asList(
				PdfioTarget.RENDERING.toString(),
				PdfioTarget.PRELOAD_IMAGE.toString(),
				PdfioTarget.THUMBNAIL.toString()));

		this.mover = sdFileMover;
	}

	private PdfioClExecutor buildExecutor(SdConfigPdfioRetryCodes retryCodes) {
		PdfioClExecutor executor = new PdfioClExecutor();

		final SdConfigBackupLocation sdConfigBackupLocation = new SdConfigBackupLocation();
		// Both listeners share this one backup instance, so the authority-extraction skip applies
		// on success as well as on failure.
		final PdfioClResourceBackup pdfioClResourceBackup = new PdfioClResourceBackup(sdConfigBackupLocation) {
			@Override
			public void listen(PdfioCl pdfioCl, CommandLineStatus commandLineStatus) {
				// authority extraction is not backed up.
				if (PdfioTarget.AUTHORITY.matches(pdfioCl.getTarget()) && PdfioTask.EXTRACT.matches(pdfioCl.getTask())) {
					return;
				}
				super.listen(pdfioCl, commandLineStatus);
			}
		};
		executor.fail(pdfioClResourceBackup);
		executor.success(new PdfioClExecutorBackupListenable() {
			@Override
			public void listen(PdfioCl cl, CommandLineStatus status) {
				if (!StreamdocsSettings.keepInputResource()) {
					return;
				}
				pdfioClResourceBackup.listen(cl, status);
			}
		});
		executor.setRetryCodesProvider(retryCodes);
		return executor;
	}

	File execute(SdPdfioClContext context) {
		try {
			// Waits five seconds beyond the context timeout, so a 30-second timeout gives up after
			// 35 seconds; the timeout then surfaces as an exception handled below.
			return fileRepository.asyncFind(context, false).get(context.getTimeout() + 5, TimeUnit.SECONDS);
		} catch (Exception e) {
			Throwable c = e;
			// Walks the whole cause chain, so a ProcessException at any depth yields
			// PROCESS_FAILED, which wraps the outer exception and not the cause.
			do {
				if (c instanceof ProcessException) {
					throw new StreamDocsException(SdErrors.PROCESS_FAILED, e);
				}
			} while ((c = c.getCause()) != null);
			// Other SeldavexExceptions are rethrown unchanged; everything else, including timeouts
			// and interrupts, is wrapped.
			throw e instanceof SeldavexException ? (SeldavexException) e : new StreamDocsException(e);
		}
	}

	/**
	 * Returns the repository's future without waiting, and applies neither a timeout nor exception
	 * translation.
	 */
	Future<File> async(SdPdfioClContext context) {
		return fileRepository.asyncFind(context, true);

	}

	Runnable taskOf(final SdPdfioClContext context) {
		// The workspace exists from this call on, before the Runnable runs, so every path out of
		// this method must leave something that clears it.
		builder.createWorkspace(context);

		final PdfioClContext cl;
		try {
			cl = context.buildClContext();
		} catch (Exception e) {
			// No task will clear the workspace, so it is cleared here.
			builder.clearWorkspace(context);
			throw e instanceof RuntimeException ? (RuntimeException) e : new StreamDocsException(e);
		}
		return new Runnable() {
			public void run() {
				StopWatch watch = null;
				// Phase timings are collected only when debug logging is on, and are logged in the
				// finally block even if a phase throws.
				if (log.isDebugEnabled()) {
					watch = new StopWatch(context.outputLocation().toString());
				}

				try {
					if (watch != null) watch.start(new StringBuilder(context.getTarget()).append('.').append(context.getTask()).toString());
					executor.execute(cl);

					if (watch != null) {
						watch.stop();
						watch.start("deploy");
					}
					// Deploy comes before publish, so an event is raised only after the output has
					// been moved; if execute or deploy throws, no event is published.
					deploy(context, cl);

					if (watch != null) {
						watch.stop();
						watch.start("publish");
					}
					publish(context);

					if (watch != null) {
						watch.stop();
					}
				} finally {
					builder.clearWorkspace(context);
					if (null != watch) {
						log.debug("{}\n{}", watch, watch.prettyPrint());
					}
				}
			}
		};
	}

	/**
	 * Nothing is moved when there is no workspace or the command reports no output. A directory
	 * output needs a range: for a single page, deploy takes the file inside it that has the output
	 * location's name; for several pages, deployMultiRange supplies the file and may return null.
	 */
	private void deploy(final SdPdfioClContext context, final PdfioClContext cl) {
		if (context.workspace == null) {
			return;
		}

		File src = cl.getPdfioCl().getOutput();
		if (null == src) {
			return;
		}

		if (src.isDirectory()) {
			PdfioRange range = context.getRange();
			if (null == range) {
				throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT).message("Empty range. target[%s] task[%s]", context.getTarget(), context.getTask());
			}

			if (context.getRange().isSinglePage()) {
				src = new File(src, context.outputLocation().getName());
			} else {
				src = deployMultiRange(context, cl);
			}
		}
		try {
			// An existing output file is kept and not overwritten; move failures become
			// StreamDocsException.
			if (src != null && !context.outputLocation().isFile()) {
				mover.move(src, context.outputLocation());
			}
		} catch (Exception e) {
			throw new StreamDocsException(e);
		}
	}

	/**
	 * Lists the page files that match the target's pattern and sorts them by page number, so
	 * "text.10.json" follows "text.2.json" where a name sort would put it first. When
	 * concatenation applies, the pages are joined into one JSON array file inside the output
	 * directory, named like the output location, and that file is returned. Otherwise the method
	 * returns null and deploy moves nothing more.
	 */
	private File deployMultiRange(final SdPdfioClContext context, final PdfioClContext cl) {
		File pdfioOutput = cl.getPdfioCl().getOutput();
		Filter filter = fileFilters.get(context.getTarget());
		File[] pageFiles = pdfioOutput.listFiles(filter);
		Arrays.sort(pageFiles, filter);

		if (context.isConcat() && !excludeConcatTargets.contains(context.getTarget())) {
			pdfioOutput = new File(pdfioOutput, context.outputLocation().getName());
			// This runs before the loop below moves the page files away.
			FileUtils.concatAsJsonArray(pageFiles, pdfioOutput);
		} else {
			pdfioOutput = null;
		}
		String parent = context.outputLocation().getParent();
		// Each page file moves beside the output location unless the repository already has it; a
		// failed move is only logged at debug level.
		for (File pageFile : pageFiles) {
			File dest = new File(parent, pageFile.getName());
			if (!fileRepository.exists(dest)) {
				try {
					// concat 작업과 무관하게 분할 문서를 물리 파일로 유지한다.
					mover.move(pageFile, dest);
				} catch (IOException e) {
					// 파일 이동 실패해도 처리 실패로 처리하지 않는다.
					log.debug("Failed to deploy multi-range from [{}] to[{}]", pageFile, dest);
				}
			}
		}
		return pdfioOutput;
	}

	protected void publish(SdPdfioClContext context) {
		// Nothing is published for contexts without a resource, such as root or font-list
		// contexts, or for excluded target and task pairs.
		if (context.getResource() == null || excludeEvents.contains(context)) {
			return;
		}
		publisher.publishEvent(new SdPdfioClEvent(context));
	}

	private static class SimpleTarget implements SdPdfioClEventTarget {

		private final String target;

		private final String task;

		public SimpleTarget(String target, String task) {
			this.target = target;
			this.task = task;
		}

		public SimpleTarget(PdfioTarget target, PdfioTask task) {
			this(target.toString(), task.toString());
		}

		public String getTarget() {
			return target;
		}

		public String getTask() {
			return task;
		}


	}

	private static class SdPdfioClEventTargetComparator implements Comparator<SdPdfioClEventTarget> {

		public int compare(SdPdfioClEventTarget o1, SdPdfioClEventTarget o2) {
			int diff;
			// Orders by target first and breaks ties by task, so (PDF, VALIDATION) and (PDF,
			// EXTRACT) are told apart only by their task strings.
			return (diff = o1.getTarget().compareTo(o2.getTarget())) != 0 ? diff : o1.getTask().compareTo(o2.getTask());
		}
	}

	private static class Filter implements FileFilter, Comparator<File> {
		final Pattern pattern;

		Filter(String pattern) {
			this.pattern = Pattern.compile(pattern);
		}

		public boolean accept(File pathname) {
			return pattern.matcher(pathname.getName()).matches();
		}

		public int compare(File o1, File o2) {
			// Replacing the full match with group 2 leaves only the digits, so "annotation.7.json"
			// becomes 7. This works because only files this filter accepted are sorted with it.
			Integer p1 = Integer.parseInt(pattern.matcher(o1.getName()).replaceAll("$2"));
			Integer p2 = Integer.parseInt(pattern.matcher(o2.getName()).replaceAll("$2"));
			return p1.compareTo(p2);
		}
	}
}
