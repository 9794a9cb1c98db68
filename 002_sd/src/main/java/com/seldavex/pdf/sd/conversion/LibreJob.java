/*
 * Builds a headless LibreOffice convert-to-pdf command line for one source file, and removes that
 * run's private profile directory when closed.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.FileUtils;
import com.seldavex.process.core.EpCommandLine;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class LibreJob extends VuJob implements Closeable{
  private transient File tmpDir;
  
  public LibreJob(File source, File destination) {
    super(source, destination);
  }

  @Override
  protected String modulePath() {
    return Config.getProperty("com.seldavex.pdf.conv.libre.module.path");
  }

  @Override
  protected EpCommandLine prepareCommandLine(File source, File destination, String modulePath) {
    
    // The destination is never passed. LibreOffice writes the PDF into the source's directory
    // under a name derived from the source, so ConvertService's isFile check passes only when
    // destination names that file.
    EpCommandLine cmdLine = new EpCommandLine(modulePath);
    try {
      // A fresh UUID-named profile directory beside the source keeps concurrent runs from sharing
      // one user installation. It is set only here, so close deletes something only after call has
      // run.
      tmpDir = new File(source.getParentFile(), UUID.randomUUID().toString());
      // UserInstallation expects a file URL, hence the canonical file's URI.
      cmdLine.addArgument(String.format("-env:UserInstallation=%s", tmpDir.getCanonicalFile().toURI()))
      .addSingle("--headless", true).addProperty("--convert-to", "pdf")
          .addProperty("--outdir", source.getParent()).addArgument(source.getAbsolutePath(), true);
      return cmdLine;
    } catch (IOException e) {
      // An IOException from getCanonicalFile becomes unchecked and escapes from call.
      throw new RuntimeException(e);
    }
    
  }
  
  @Override
  public void close() throws IOException {
    if(null != tmpDir) {
      FileUtils.deleteDir(tmpDir);
    }
  }

}
