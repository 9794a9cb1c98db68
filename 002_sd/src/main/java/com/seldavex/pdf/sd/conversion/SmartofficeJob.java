/*
 * Builds the command line for the converter configured under the smartoffice module path property,
 * passing only the absolute source and destination paths.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.process.core.EpCommandLine;

import java.io.File;

public class SmartofficeJob extends VuJob {

  public SmartofficeJob(File source, File destination) {
    super(source, destination);
  }

  @Override
  protected String modulePath() {
    // An unset property gives an empty path, which VuJob.validateModulePath rejects with
    // SYSTEM_INITIALIZE before any process starts.
    return Config.getProperty("com.seldavex.pdf.conv.smartoffice.module.path", "");
  }

  @Override
  protected EpCommandLine prepareCommandLine(File source, File destination, String modulePath) {
    // SmartOfficeSDK.exe "Input file fullpath : originRepoPath/PdfConvQueuingItem.key" "Output file fullpath : convertingRepoPath/PdfConvQueuingItem.key"
    EpCommandLine cmdLine = new EpCommandLine(modulePath);
    cmdLine.addArgument(source.getAbsolutePath(), true).addArgument(destination.getAbsolutePath(), true);
    return cmdLine;
  }

}
