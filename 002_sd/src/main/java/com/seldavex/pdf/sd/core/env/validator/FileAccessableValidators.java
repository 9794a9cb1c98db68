/*
 * Registers a mandatory validator for the JWT secret key path, so any failure it finds is reported
 * as SEVERE.
 */
package com.seldavex.pdf.sd.core.env.validator;

import com.seldavex.pdf.sd.env.EnvValidatable;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class FileAccessableValidators {
  @Bean(name = "fileAccessablilty.jwtSecretKeyPath")
  EnvValidatable envValidatorJwtSecretKeyPath() {
    return new AbsConfigValidator("com.seldavex.pdf.jwt.encryption.secret.key.path") {
      
      protected Map.Entry<Level, Object> validate(String value) {
        File file = new File(value);
        // An existing file only needs read access. A path that does not exist yet passes when its
        // parent directory exists and is readable and writable. A bare name like "key.bin" has no
        // parent and fails.
        if (file.isFile()) {
          return file.canRead() ? null : message("[%s] 읽기 권한 없는 파일", file.getAbsoluteFile());
        }
        File parentFile = file.getParentFile();
        return (parentFile == null || !parentFile.isDirectory() || !parentFile.canRead()|| !parentFile.canWrite()) ?
          message("[%s] 상위 디렉터리가 없거나, 권한 없는 상위 디렉터리", file.getAbsoluteFile()) : null;
      }
    }.mandatory();
  }
}
