// Stand-in for the PDF engine maker's process library: starts the engine program.
package com.seldavex.process.module;

import com.seldavex.process.core.ProcessException;
import com.seldavex.process.core.Processes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a {@link PdfioClContext}: starts the engine program (see {@link PdfioCl} for the contract), kills it
 * after the line's timeout (exit 124), retries exit codes given by the retry-codes provider up to maxRetry
 * times, tells the success or fail listeners (a failing listener is logged and skipped), appends one line per
 * run to {@code <logDir>/pdfio-<yyyyMMdd>.log} and throws a {@link ProcessException} with the exit code on
 * failure.
 */
public class PdfioClExecutor {

	private static final Logger log = LoggerFactory.getLogger(PdfioClExecutor.class);

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final List<PdfioClExecutorListenable> successListeners = new ArrayList<PdfioClExecutorListenable>();

	private final List<PdfioClExecutorListenable> failListeners = new ArrayList<PdfioClExecutorListenable>();

	private ProcessModuleProvideable<Set<Integer>> retryCodesProvider;

	public PdfioClExecutor success(PdfioClExecutorListenable... listeners) {
		successListeners.addAll(Arrays.asList(listeners));
		return this;
	}

	public PdfioClExecutor fail(PdfioClExecutorListenable... listeners) {
		failListeners.addAll(Arrays.asList(listeners));
		return this;
	}

	public PdfioClExecutor setRetryCodesProvider(ProcessModuleProvideable<Set<Integer>> retryCodesProvider) {
		this.retryCodesProvider = retryCodesProvider;
		return this;
	}

	public CommandLineStatus execute(PdfioClContext context) {
		final PdfioCl cl = context.getPdfioCl();
		CommandLineStatus status;
		int attempt = 0;
		do {
			status = run(cl, ++attempt);
		} while (!status.isSuccess() && null == status.getError() && attempt <= context.getMaxRetry()
				&& null != retryCodesProvider && retryCodesProvider.provide().contains(status.getExitCode()));

		final List<PdfioClExecutorListenable> listeners = new ArrayList<PdfioClExecutorListenable>(
				status.isSuccess() ? successListeners : failListeners);
		if (status.isSuccess()) {
			listeners.addAll(context.getSuccessListeners());
		}
		for (PdfioClExecutorListenable listener : listeners) {
			try {
				listener.listen(cl, status);
			} catch (Exception e) {
				log.warn("Listener {} failed on {}", listener, cl, e);
			}
		}
		if (!status.isSuccess()) {
			throw new ProcessException(status.getExitCode(),
					String.format("pdfio failed, %s: %s", status, cl), status.getError());
		}
		return status;
	}

	private CommandLineStatus run(PdfioCl cl, int attempt) {
		final long start = System.currentTimeMillis();
		int exitCode = -1;
		Throwable error = null;
		try {
			final Integer timeout = cl.getTimeout();
			final int status = Processes.execute(new ProcessBuilder(cl.getCommands()), log, null == timeout ? 0 : timeout);
			// An exit status is 0-255: the engine's negative codes come back as status - 256.
			exitCode = status > 127 ? status - 256 : status;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			error = e;
		} catch (IOException | RuntimeException e) {
			error = e;
		}
		final CommandLineStatus status = new CommandLineStatus(exitCode, attempt, System.currentTimeMillis() - start, error);
		log.debug("{} {}", status, cl);
		writeLog(cl, status);
		return status;
	}

	private static synchronized void writeLog(PdfioCl cl, CommandLineStatus status) {
		final File dir = cl.getLogDir();
		if (null == dir) {
			return;
		}
		final LocalDateTime now = LocalDateTime.now();
		try {
			dir.mkdirs();
			Files.write(new File(dir, "pdfio-" + now.format(DAY) + ".log").toPath(),
					(now + " " + status + " " + cl + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			log.warn("Cannot write the command log in {}: {}", dir, e.toString());
		}
	}
}
