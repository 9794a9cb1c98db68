/*
 * Checks that the PDF command log directory is configured, exists or can be created, and is
 * readable and writable, returning null when all of these hold.
 */
package com.seldavex.pdf.sd.core.env.validator;

import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.env.EnvValidatable;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.springframework.stereotype.Component;

@Component
class CommandLogValidator implements EnvValidatable {
  @Override
  public Map.Entry<Level, Object> validate(Properties p) {
    // The directory comes from StreamdocsSettings, not from the Properties argument.
    String dir = StreamdocsSettings.pdfCommandLogDir();
    if (null == dir) {
      return new AbstractMap.SimpleEntry<>(Level.SEVERE, "Undefined property[com.seldavex.pdf.command.log.dir]");
    }
    File file = new File(dir).getAbsoluteFile();
    // A missing directory is created here, so running the check can make the directory tree as a
    // side effect.
    if (!file.isDirectory() && !file.mkdirs()) {
      return new AbstractMap.SimpleEntry<>(Level.WARNING, String.format("%s[%s] is not directory and creatable.", "com.seldavex.pdf.command.log.dir", file));
    }
    return (file.canRead() && file.canWrite()) ? null :
        new AbstractMap.SimpleEntry<>(Level.WARNING, String.format("%s[%s]  is not readbale or writable.", "com.seldavex.pdf.command.log.dir", file));
  }
  @Override
  public String name() {
    return "PDF command log directory";
  }
  
  @Override
  public int priority() {
    return -2;
  }
}
