/*
 * Declares validators that require a configured path to name an existing readable file, or, after
 * setFile(false), a readable directory. The one bean here checks the fallback PDF path at the
 * inherited WARNING level, and its bean name becomes the validator's name.
 */
package com.seldavex.pdf.sd.core.env.validator;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class ExistsResourcesValidators {
  static
  class ExistsResource extends AbsConfigValidator {
    /**
     * True selects the file check and false the directory check.
     */
    private boolean file = true;
    ExistsResource(String key) {
      super(key);
    }
    
    protected Map.Entry<Level, Object> validate(String value) {
      // A relative path resolves against the working directory.
      File file = new File(value);
      return this.file ? validateFile(file, value) : validateDir(file, value);
    }
    
    protected Map.Entry<Level, Object> validateDir(File dir, String value) {
      return (dir.isDirectory() && dir.canRead()) ? null :
          entryOf(level(),"KEY[%s] - 디렉터리가 아니거나 접근할수 없음[%s]", key, value);
    }
    
    protected Map.Entry<Level, Object> validateFile(File file, String value) {
      return (file.isFile() && file.canRead()) ? null :
          entryOf(level(), "KEY[%s] - 파일이 아니거나 접근할수 없음[%s]", key, value);
    }
    public ExistsResource setFile(boolean file) {
      this.file = file;
      return this;
    }
  }
  
 @Bean(name = "existsResource.FallbackPdf")
  ExistsResource envValidatorFallbackPdf() {
    return new ExistsResource("com.seldavex.pdf.cmd.fallbackPdf");
  }
}
