/*
 * Builds a command that runs the Polaris converter jar with java, passing the source, the
 * destination and a per-run scratch directory. The scratch directory is deleted on close.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.common.util.FileUtils;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.process.core.EpCommandLine;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

@Deprecated
public class PolarisJob extends VuJob implements Closeable {
  private transient File tmpDir;

  public PolarisJob(File source, File destination) {
    super(source, destination);
  }

  @Override
  protected String modulePath() {
    return Config.getProperty("com.seldavex.pdf.conv.polaris.module.path", "");
  }

  @Override
  protected EpCommandLine prepareCommandLine(File source, File destination, String modulePath) {
    // Defaults to a java found on the process PATH.
    String javaPath = Config.getProperty("com.seldavex.pdf.conv.polaris.java.path", "java");
    // Each run gets its own scratch directory, created under the PDF cache root as temp/ followed
    // by a random UUID.
    tmpDir = new File(StreamdocsSettings.pdfCacheRootDir(), "temp/" + UUID.randomUUID());
    tmpDir.mkdirs();

    EpCommandLine cmdLine = new EpCommandLine(javaPath);
    // Only the jar's file name is passed. It resolves because VuJob starts the process in the
    // module's parent directory. The full command is java -jar jar PDF source destination 1280
    // 1280 scratch-dir.
    cmdLine.addSingle("-jar", true).addArgument(FileNameUtils.getName(modulePath), true).addSingle("PDF", true)
        .addArgument(source.getAbsolutePath(), true).addArgument(destination.getAbsolutePath(), true)
        .addSingle("1280", true).addSingle("1280", true).addArgument(tmpDir.getAbsolutePath(), true);
    return cmdLine;
  }

  @Override
  public void close() throws IOException {
    // tmpDir is null only if prepareCommandLine never ran.
    if (null != tmpDir) {
      FileUtils.deleteDir(tmpDir);
    }
  }

}
