/*
 * Reports SEVERE, with the configured path in the message, when StreamdocsSettings says the PDF
 * library is not executable, and returns null otherwise.
 */
package com.seldavex.pdf.sd.core.env.validator;

import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.env.EnvValidatable;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.springframework.stereotype.Component;

@Component
class PdfLibValidator implements EnvValidatable {
  @Override
  public Map.Entry<Level, Object> validate(Properties p) {
    // The Properties argument is not consulted; the result rests entirely on pdfLibExecutable().
    if (!StreamdocsSettings.pdfLibExecutable()) {
        return new AbstractMap.SimpleEntry<>(Level.SEVERE,
            "PDFIO 확인(경로 및 실행가능) path : " + StreamdocsSettings.pdfLibPath());
    }
    return null;
  }
  @Override
  public String name() {
    return "Pdfio lib path";
  }
  @Override
  public int priority() {
    return -1;
  }
}
