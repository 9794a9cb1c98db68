/*
 * Signals a failed third-party conversion, with a message giving the job, its exit code, the
 * output file and whether that output exists as a regular file.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.code.SeldavexProducts;

import java.io.File;

public class ConversionException extends SeldavexException {

  private static final long serialVersionUID = 1L;

  public ConversionException(Object job, Integer exitCode, File output) {
    super(SeldavexProducts.THIRD_PARTY, 1);
    message("job[%s] exit[%s] output[%s] isFile[%s]", job, exitCode, output, output.isFile());
  }

}
