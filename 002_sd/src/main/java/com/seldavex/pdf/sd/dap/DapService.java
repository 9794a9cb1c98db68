package com.seldavex.pdf.sd.dap;

import com.seldavex.common.env.Config;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.lang.SdResourceEventListener;
import com.seldavex.pdf.sd.core.lang.SdResourceEventTarget;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;
import com.seldavex.security.tsa.TsaValidation;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * DAP related utilities
 * 
 */
@Service
@DependsOn("streamdocsInitializer")
public class DapService {

  protected final Logger log = LoggerFactory.getLogger(this.getClass());
  
  @Autowired
  private SdPdfioCls cls;
  
  @Autowired
  DapXmlUtil dapXmlUtil;
  
  /**
   * Registered for PDF resource events. Each event starts an asynchronous conversion over all
   * pages.
   */
  @Bean
  @SdResourceEventTarget(PdfioTarget.PDF)
  SdResourceEventListener sdDapConversionListener() {
    return new SdResourceEventListener() {
      @Override
      public void listen(SdResourceEvent event, PdfioRange pageRange) {
        DapService.this.convert(event.getSource(), true);
      }
    };
  }
  
  public File convert(PdfResource resource, boolean async) {
    // Converts every page.
    return convert(resource, PdfioRange.ALL, async);
  }
  
  public File convert(PdfResource resource, PdfioRange range, boolean async) {
    // Non-DAP resources are returned unchanged, and no conversion task runs for them.
    if (!resource.isDap()) {
      return resource.resource();
    }
    
    // The preprocess option defaults to "none" when the property is unset.
    String prep = Config.getProperty("com.seldavex.sd.pdf.dap.merge.preprocess", "none");
    
    // A random UUID file name keeps concurrent conversions from writing to the same output file.
    return cls.pdf(resource)
        .setTask(PdfioTask.CONVERT)
        .setDocFormat("dap")
        .setRange(range)
        .setFixedFilename(String.format("%s.pdf", UUID.randomUUID()))
        .option("preprocess-of-dap-pdf-page", prep)
        .execute(async)
        .outputLocation();
  }
  
  /**
   * Exports the page description of a dap-pdf in JSON format.
   * 
   * @param pdf
   *          a PDF resource of dap-pdf.
   * @return
   */
  @Deprecated
  public File exportPageDescription(PdfResource pdf) {
    return cls.pageDescription(pdf)
        .option("format", "json")
        .setDocFormat("dap")
        .execute();
  }
  
  /**
   * DAP의 category 부분을 문자열 형태로 추출.
   * 
   * @param resource
   * @return a {@link String} including category object in JSON-format
   */
  public String exportCategory(PdfResource resource) {
    // Returns the category JSON text, or null when the file has no category element.
    return dapXmlUtil.exportCategory(resource.resource());
  }
  
  /**
   * @param dap
   * @return
   */
  public List<Map<String, String>> fetchDapResources(PdfResource dap) {
    // Gives one map per resource element, in document order.
    return dapXmlUtil.fetchDapResources(dap.resource());
  }
  
  /**
   * Generate export meta for the given resource. Currently the meta includes tsa-result attributes  
   * for resources referred by the PDF.
   * 
   * @param pdfResource a source(current version) of dap source-xml file
   * @param validations collection of result for each tsa-verification
   * @param renderTimestamp whether to render timestamp texts for verified resource 
   * @return export meta in {@link File} object 
   */
  public File exportTsaMeta(
      PdfResource pdfResource,
      Map<String, TsaValidation> validations,
      boolean renderTimestamp) throws Exception {
    log.debug("Marking tsa-validity to {}", pdfResource);
    // Writes a new version file and leaves the source file as it is.
    return dapXmlUtil.exportTsaMeta(pdfResource, validations, renderTimestamp);
  }

}
