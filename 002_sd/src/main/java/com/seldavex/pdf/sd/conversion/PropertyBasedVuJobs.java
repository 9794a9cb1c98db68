/*
 * Chooses a VuJob factory for the given ConvertModule once, at construction, and delegates every
 * get call to it. Each conversion therefore gets a new job object.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.util.FileNameUtils;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.File;

public class PropertyBasedVuJobs implements VuJobSupplier {

  private final VuJobSupplier supplier;

  /**
   * Each constant maps to one supplier. With all three handled, only a null module reaches the
   * unsupported-feature exception.
   */
  public PropertyBasedVuJobs(ConvertModule convertModule) {
    if (convertModule == ConvertModule.SMARTOFFICE) {
      supplier = smartOffice();
    } else if (convertModule == ConvertModule.POLARIS) {
      supplier = polaris();
    } else if (convertModule == ConvertModule.COMBINED) {
      supplier = jayooAndLibre();
    }else
    	throw new StreamDocsException(SdErrors.BUSINESS_FEATURE_UNSUPPORTED);
  }

  private VuJobSupplier smartOffice() {
    return new VuJobSupplier() {
      @Override
      public VuJob get(File source, File destination) {
        return new SmartofficeJob(source, destination);
      }
    };
  }

  private VuJobSupplier polaris() {
    return new VuJobSupplier() {
      @Override
      public VuJob get(File source, File destination) {
        return new PolarisJob(source, destination);
      }
    };
  }

  private VuJobSupplier jayooAndLibre() {
    return new VuJobSupplier() {
      @Override
      public VuJob get(File source, File destination) {
        // A case-sensitive substring test on the extension decides the job. hwp and hwpx go to
        // JayooJob, while doc, xlsx, txt and the rest go to LibreJob.
        return FileNameUtils.getExtension(source.getName()).contains("hwp") ?
        		new JayooJob(source, destination)
        		: new LibreJob(source, destination);
      }
    };
  }

  @Override
  public VuJob get(File source, File destination) {
    return supplier.get(source, destination);
  }

}
