/*
 * Converts office documents to PDF by running one external converter job per call on a fixed
 * thread pool and waiting for it up to a configured timeout. A VuJobSupplier picks the job for
 * each source and destination pair. The job's exit code and whether the destination file exists
 * decide success. Each successful PDF is then rewritten in place through the pdfio TRANSFORM task,
 * which needs the SdPdfioCls injected through setCls. close shuts the pool down.
 */
package com.seldavex.pdf.sd.conversion;

import com.seldavex.common.env.Config;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileNameUtils;
import com.seldavex.pdf.sd.core.PdfConvertable;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.process.module.PdfioTarget;
import com.seldavex.process.module.PdfioTask;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 3rd Party Converter
 */
public class ConvertService implements Closeable, PdfConvertable {
  /**
   * Lower-case extensions without the dot, returned as this same set by supports.
   */
  private Set<String> supportedConvExtensions =
      new HashSet<>(Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "hwp", "hwpx", "odt", "txt"));
  private VuJobSupplier vuJobs;
  private long timeoutInMillis = 10L;
  private ExecutorService jobHandler = null;
  private SdPdfioCls cls;

  public ConvertService(VuJobSupplier vuJobs) {
    this.vuJobs = vuJobs;
    // Configured in minutes with a default of 10, which gives 600000 ms.
    timeoutInMillis = 1000 * 60 * Config.getInt("com.seldavex.pdf.sd.vu.converter.conversion.timeout", 10);
    if (null == jobHandler) {
      // The pool size is the smaller of the configured size (default 8) and the processor count.
      // For example, a 4-core host gets 4 threads, and further jobs wait in the queue.
      jobHandler = Executors.newFixedThreadPool(
          Math.min(Config.getInt("com.seldavex.pdf.sd.vu.converter.pool.size", 8), Runtime.getRuntime().availableProcessors()),
          new CustomizableThreadFactory("sdVuExec-"));
    }
  }

  @Override
  public Set<String> supports() {
    return this.supportedConvExtensions;
  }

  @Override
  public void convert(File sourceFile, File destinationFile) {
    VuJob job = vuJobs.get(sourceFile, destinationFile);
    // convert is synchronous: the job runs on the pool, but the calling thread waits for it below.
    Future<Integer> future = jobHandler.submit(job);

    Integer exitCode = null;
    try {
      // On timeout, get throws TimeoutException, which is wrapped below. get does not cancel the
      // job, so it is cancelled there: the interrupt kills its process.
      exitCode = future.get(timeoutInMillis, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      future.cancel(true);
      // Checked exceptions become StreamDocsException, for example an ExecutionException wrapping
      // a job failure or a TimeoutException. Runtime exceptions pass through unchanged.
      throw e instanceof RuntimeException ? (RuntimeException) e : new StreamDocsException(e);
    } finally {
      // Jobs that own temporary directories, LibreJob and PolarisJob, delete them here on success,
      // failure and timeout alike.
      if (job instanceof Closeable) {
        Closer.closeQuietly((Closeable) job);
      }
    }

    // A zero exit code is not enough: a missing destination file also fails the conversion.
    if (exitCode == null || exitCode != 0 || destinationFile.isFile() == false) {
      throw new ConversionException(job, exitCode, destinationFile);
    }

    // Reached only on success, so the rewrite never runs on a failed or missing output.
    postConvert(destinationFile);
  }

  @Override
  public void close() throws IOException {
    if (jobHandler == null) {
      return;
    }
    // shutdown stops new submissions but neither waits for nor interrupts running jobs.
    jobHandler.shutdown();
  }

  void postConvert(File sourcePDFFile) {
    // The converter's PDF is moved aside to a sibling with the temp extension. The transform then
    // reads it and writes the final file under the original name.
    File tmp = new File(sourcePDFFile.getParent(), FileNameUtils.changeExtension(sourcePDFFile.getName(), "temp"));
    sourcePDFFile.renameTo(tmp);
    try {
      // 변환된 PDF를 pdfio TRANSFORM 작업으로 다시 작성한다
      cls.ofRoot(sourcePDFFile.getParentFile()).setTarget(PdfioTarget.PDF).setTask(PdfioTask.TRANSFORM)
          .setInput(tmp.getAbsoluteFile()).setOutput(sourcePDFFile.getAbsoluteFile()).execute();
    } finally {
      // The temp copy is removed even when the transform throws, so the converter's own output is
      // not kept.
      tmp.delete();
    }
  }

  /**
   * cls must be set before any conversion succeeds, since postConvert dereferences it.
   */
  @Autowired
  ConvertService setCls(SdPdfioCls cls) {
    this.cls = cls;
    return this;
  }

}
