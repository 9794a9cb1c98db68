/*
 * Builds the command line for the converter configured under the jayoo module path property: the
 * source path, then -o and the destination path. PropertyBasedVuJobs uses it for hwp and hwpx
 * sources.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.process.core.EpCommandLine;

import java.io.File;

public class JayooJob extends VuJob {

  public JayooJob(File source, File destination) {
    super(source, destination);
  }

  @Override
  protected String modulePath() {
    return Config.getProperty("com.seldavex.pdf.conv.jayoo.module.path");
  }

  @Override
  protected EpCommandLine prepareCommandLine(File source, File destination, String modulePath) {
    // <module> <source> -o <destination>
    EpCommandLine cmdLine = new EpCommandLine(modulePath);
    cmdLine.addArgument(source.getAbsolutePath(), true).addProperty("-o", destination.getAbsolutePath());
    return cmdLine;
  }

}
