/*
 * Produces text outputs for PDF pages and runs keyword searches by configuring an SdPdfioClContext
 * from cls.text(pdf) and executing it. The public extract methods check their arguments, parse the
 * page index into a PdfioRange and pass everything to render. render picks the output type, alter
 * target and extension, can delete the cached output, and returns the output location. listen
 * sends resource events through render for the text-meta output with async true. searchText builds
 * its own context, reads the result file into a string and then deletes that file.
 */
package com.seldavex.pdf.sd.text;

import com.seldavex.common.util.Closer;
import com.seldavex.common.util.DigestUtils;
import com.seldavex.common.util.FileOperator;
import com.seldavex.common.util.IdHandler;
import com.seldavex.common.util.StringUtils;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.SdResourceEvent;
import com.seldavex.pdf.sd.core.lang.SdResourceEventListener;
import com.seldavex.pdf.sd.core.lang.SdResourceEventTarget;
import com.seldavex.pdf.sd.core.module.SdPdfioClContext;
import com.seldavex.pdf.sd.core.module.SdPdfioCls;
import com.seldavex.process.module.PdfioOutputType;
import com.seldavex.process.module.PdfioRange;
import com.seldavex.process.module.PdfioTarget;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
@SdResourceEventTarget(value = PdfioTarget.TEXT)
public class TextService implements SdResourceEventListener {

  private static final Pattern PTRN_QUOTE = Pattern.compile("\\\"");

  @Autowired
  private SdPdfioCls cls;

  @Autowired
  private IdHandler idHandler;

  @Override
  public void listen(SdResourceEvent event, PdfioRange cachingRange) {
    // Events render the text-meta output for the cached range with recache false and async true,
    // so render also sets concat false.
    render(event.getSource(), cachingRange, "text-meta", false, true);
  }

  /**
   * Uses recache false, so the cached text-meta output is never deleted first.
   */
  public File findPageText(PdfResource pdf, String pageIdx) throws IOException {
    return extractPageText(pdf, pageIdx, false);
  }

  public File findPageScript(PdfResource pdf, String pageIdx) throws IOException {
    // The tts-script output type makes render set the alter target "script".
    return extractPageText(pdf, pageIdx, false, false, "tts-script");
  }

  public File extractPageText(PdfResource pdf, String pageIdx, boolean recache) {
    return extractPageText(pdf, pageIdx, recache, false, "text-meta");
  }

  public File extractPageText(PdfResource pdf, String pageIdx, boolean recache, boolean async,
      String outputType) {
    if (pdf == null) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
          .message("pdf(PdfResource) should not be null");
    }

    if (StringUtils.isEmpty(pageIdx)) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
          .message("pageIdx should not be null or empty");
    }

    // Arguments are checked first, so the range is only built from a non-empty pageIdx such as
    // "all".
    PdfioRange range = PdfioRange.create(pageIdx);
    return render(pdf, range, outputType, recache, async);
  }

  private File render(PdfResource pdf, PdfioRange range, String outputType, boolean recache,
      boolean async) {
    boolean ttsScript = "tts-script".equals(outputType);

    // concat is the inverse of async: synchronous calls concatenate, and asynchronous ones such as
    // event handling do not.
    SdPdfioClContext context = cls.text(pdf).setRange(range).setConcat(!async);

    if (ttsScript) {
      context.setAlterTarget("script");
    }

    // text-meta and tts-script are set as plain output types; every other type, plain text
    // included, goes through outputTypeWithSuffix.
    if (!"text-meta".equals(outputType) && !ttsScript)
      context.outputTypeWithSuffix(outputType);
    else
      context.setOutputType(outputType);

    if (PdfioOutputType.PLAIN_TEXT.toString().equals(outputType)) {
      context.setExtension("txt");
    }

    // recache drops the cached output, so it is rendered again
    if (recache) {
      // The return value of delete is ignored, so a cache file that is already gone causes no
      // error.
      context.outputLocation().delete();
    }

    return context.execute(async).outputLocation();
  }

  public String readPlainText(PdfResource pdf) throws IOException {
    File file = extractPlainText(pdf, "all", false);
    return new FileOperator(file).toString();
  }

  public File extractPlainText(PdfResource pdf, String pageIdx, boolean recache)
      throws IOException {
    return extractPageText(pdf, pageIdx, recache, false, PdfioOutputType.PLAIN_TEXT.toString());
  }

  public String searchText(PdfResource pdf, String query, Boolean caseSensitive, Boolean regex,
      String range) throws IOException {
    if (caseSensitive == null) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
          .message("caseSensitive should not be null");
    }
    if (regex == null) {
      throw new StreamDocsException(SdErrors.BUSINESS_INVALID_ARGUMENT)
          .message("regex should not be null");
    }

    // Each search gets its own suffix made from a freshly generated id in hex, and the query is
    // marked as encoded.
    SdPdfioClContext context = cls.text(pdf).setRange(range).outputTypeWithSuffix("coordinate")
        .option("encoded", "true").option("case-sensitive", caseSensitive.toString())
        .option("regex", regex.toString())
        .suffix("search", Long.toHexString(idHandler.generateId()));

    // Queries over 128 characters are Base64-decoded and sent as JSON input contents. For example,
    // decoded text a"b becomes {"keyword":"a\"b"}. Shorter queries are passed unchanged as the
    // keyword.
    if (query.length() > 128) {
      context
          .setInputResourceContents(String.format("{\"keyword\":\"%s\"}",
              PTRN_QUOTE
                  .matcher(DigestUtils.decodeBase64String(query))
                  .replaceAll("\\\\\"")));
    } else {
      context.setKeyword(query);
    }

    File outputFile = null;
    InputStream input = null;
    try {
      // input and outputFile are assigned inside the expression so the finally block can close and
      // delete whatever was created.
      return StreamUtils.copyToString(input = new FileInputStream(outputFile = context.execute()),
          StreamdocsConstants.defaultCharset());
    } finally {
      // The search result file is removed after it is read or after a failure, so search results
      // never stay on disk.
      if (null != outputFile) {
        outputFile.delete();
      }

      Closer.closeQuietly(new Closeable[] {input});
    }
  }

}
