/*
 * Runs one external converter process as a Callable whose result is the process exit code. call
 * resolves the subclass's module path, validates that it exists and asks the subclass for the
 * command line. It then starts the process in the module's directory and waits for it through
 * Processes.execute. Subclasses supply modulePath and prepareCommandLine. Those that create
 * temporary state in prepareCommandLine remove it in close, which ConvertService invokes after the
 * job.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileUtils;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.process.core.EpCommandLine;
import com.seldavex.process.core.ProcessException;
import com.seldavex.process.core.Processes;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class VuJob implements Callable<Integer> {
  /**
   * Named after the concrete subclass, so the logs show which converter ran.
   */
  protected final Logger logger = LoggerFactory.getLogger(getClass());
  protected File source, destination;

  public VuJob(File source, File destination) {
    this.source = source;
    this.destination = destination;
  }

  abstract protected EpCommandLine prepareCommandLine(File source, File destination, String modulePath);

  /**
   * The process runs in the module's own directory, so relative paths such as PolarisJob's jar
   * name resolve there. Its stderr is merged into stdout.
   */
  protected ProcessBuilder preparedExecutor(File module, EpCommandLine commandLine) {
    return new ProcessBuilder(commandLine.getCommands()).directory(module.getParentFile().getAbsoluteFile())
        .redirectErrorStream(true);
  }

  /**
   * For example, my file.doc is returned wrapped in double quotes, while an argument without a
   * space is returned unchanged.
   */
  protected String addQuoteIfNecessary(String argument) {
    // if the command argument contains blank it is needed to add quotes
    boolean containsBlank = argument.contains(" ");
    return containsBlank ? String.format("\"%s\"", argument) : argument;
  }

  protected void validateModulePath(String modulePath, File module) {
    // The canonical path is used only in the exception snapshot, and it stays empty if resolving
    // it fails.
    String canonicalPath = "";
    try {
      canonicalPath = module.getCanonicalPath();
    } catch (IOException e) {
      logger.error("Failed to extract the canonical path from the modulePath {}", modulePath);
    }
    // Fails before any process starts when the path is empty or names nothing on disk.
    if (StringUtils.isEmpty(modulePath) || !module.exists()) {
      throw new StreamDocsException(SdErrors.SYSTEM_INITIALIZE)
          .message("Cannot find the converting module.")
          .snapshot("module-path-property", Config.getProperty("com.seldavex.pdf.sd.conv.thirdparty.path", "UNDEFINED"))
          .snapshot("module-canonical-path", canonicalPath)
          .snapshot("module-file-exists", module.exists());
    }
  }

  @Override
  @SneakyThrows
  public Integer call() {
    String modulePath = modulePath();
    File module = new File(modulePath);
    validateModulePath(modulePath, module);

    EpCommandLine cmdLine = prepareCommandLine(source, destination, modulePath);
    ProcessBuilder executor = preparedExecutor(module, cmdLine);

    // Stays 1 when execute throws, so the log in finally records a non-zero code for a failed
    // launch.
    int exitCode = 1;
    File directory = executor.directory();
    try {
      logger.debug("Executing conversion[-]. {} on [{}]", cmdLine, directory);
      exitCode = Processes.execute(executor, logger);
    } catch (Exception e) {
      // A failed launch deletes the (partial) output before rethrowing; the source stays. Other
      // exceptions are wrapped with the command line for diagnosis.
      FileUtils.deleteFile(destination);
      // Reaches ConvertService wrapped in an ExecutionException, which it turns into a
      // StreamDocsException.
      throw e instanceof ProcessException ? (ProcessException) e
          : new ProcessException(e).message("Failed to execute the converting module.").snapshot("command-line", cmdLine.toString());
    } finally {
      logger.info("Executed  conversion[{}]. {} on [{}]", exitCode, cmdLine, directory);
    }
    return exitCode;
  }

  abstract protected String modulePath();

}
