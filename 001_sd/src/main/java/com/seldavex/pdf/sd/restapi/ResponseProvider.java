/*
 * Builds Spring HTTP responses that stream files: downloadEntity serves an attachment with a
 * browser-dependent file name, while respondAlongCache serves a cache file with Last-Modified
 * handling and answers 304 when the client's copy is current. Files can be sent as-is or encoded,
 * in which case the first byte is replaced by 1, either in a byte array or while streaming. Shared
 * constants carry fixed statuses with no body.
 */
package com.seldavex.pdf.sd.restapi;

import com.seldavex.common.util.FileOperator;
import com.seldavex.pdf.sd.common.StreamdocsConstants;
import com.seldavex.pdf.sd.core.SdErrors;
import com.seldavex.pdf.sd.core.StreamDocsException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class ResponseProvider {

  private ResponseProvider() {
  }

  /**
   * Shared instances with no body or headers, returned as-is for plain status replies.
   */
  public final static ResponseEntity<Object> NOT_MODIFIED = new ResponseEntity<Object>(HttpStatus.NOT_MODIFIED);

  public final static ResponseEntity<?> NO_CONTENT = new ResponseEntity<>(HttpStatus.NO_CONTENT);

  public final static ResponseEntity<?> OK = new ResponseEntity<>(HttpStatus.OK);

  public final static ResponseEntity<?> CREATED = new ResponseEntity<>(HttpStatus.CREATED);

  public final static ResponseEntity<?> NOT_FOUND = new ResponseEntity<>(HttpStatus.NOT_FOUND);

  public final static ResponseEntity<?> LOCKED = new ResponseEntity<>(HttpStatus.LOCKED);

  public static ResponseEntity<InputStreamResource> downloadEntity(File source, String downloadName,
                                                                   HttpServletRequest req) throws FileNotFoundException {

    HttpHeaders header = new HttpHeaders();

    // Both the length header and x-streamdocs-content-length come from source.length() at this
    // moment.
    header.setContentLength(source.length());
    try {
      if (HttpUtils.isIe(req)) {
        // For Internet Explorer the name is URL-encoded and each '+' turned back into a space, so
        // 'a b.pdf' becomes 'a+b.pdf' and then 'a b.pdf'.
        downloadName = URLEncoder.encode(downloadName, StreamdocsConstants.defaultCharset().name()).replaceAll("\\+",
            "\\ ");
      } else {
        // Other browsers get the name's bytes in the default charset re-read as ISO-8859-1, so
        // each encoded byte maps to exactly one char of the header value.
        downloadName = new String(downloadName.getBytes(StreamdocsConstants.defaultCharset().name()), "ISO-8859-1");
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    header.add("Content-Disposition", String.format("attachment; filename=\"%s\"", downloadName));
    header.add("Access-Control-Allow-Origin", "*");
    header.add("x-streamdocs-content-length", String.valueOf(source.length()));

    InputStreamResource isr = new InputStreamResource(new FileInputStream(source));

    return new ResponseEntity<>(isr, header, HttpStatus.OK);
  }

  public static ResponseEntity<?> respondAlongCache(HttpServletRequest req, HttpServletResponse res, File cacheFile) {
    return respondAlongCache(req, res, cacheFile, HttpStatus.OK);
  }

  public static ResponseEntity<?> respondAlongCache(HttpServletRequest req, HttpServletResponse res, File cacheFile,
                                                    HttpStatus status) {
    return respondAlongCache(req, res, cacheFile, status, false);
  }

  /**
   * Requires a regular, non-empty file, else throws a resource-not-found error naming the file;
   * Last-Modified is set before the freshness check so both the 304 and the full reply carry it.
   */
  public static ResponseEntity<?> respondAlongCache(HttpServletRequest req, HttpServletResponse res, File cacheFile,
                                                    HttpStatus status, boolean encode) {
    if (null == cacheFile || !(cacheFile.isFile() && cacheFile.length() >= 1)) {
      throw new StreamDocsException(SdErrors.IO_RESOURCE_NOT_FOUND)
          .message("%s 파일이 없거나 크기가 0입니다.", null == cacheFile ? null : cacheFile.getName())
          .snapshot("cache-file-path", null == cacheFile ? null : cacheFile.getAbsolutePath());
    }

    res.addDateHeader("Last-Modified", cacheFile.lastModified());
    if (isNotModified(req, res, cacheFile)) {
      return ResponseProvider.NOT_MODIFIED;
    }

    return encode(status, cacheFile, encode);
  }

  /**
   * SD 자원의 마지막 수정 시간을 체크하여 최근 클라이언트가 자원을 다시 요청할 필요 있는지 여부를 리턴한다.
   *
   * @return 변경이 없는 최신의 캐시 파일을 사용할 경우 true, 파일이 없거나 새로 변경된 경우 false.
   */
  public static boolean isNotModified(HttpServletRequest req, HttpServletResponse res, File cacheFile) {
    // The milliseconds of the file time are dropped before comparing, as the header date holds
    // whole seconds: 123457 becomes 123000. A missing If-Modified-Since reads as -1, so the
    // result is false.
    long actualModifiedAt = cacheFile.lastModified();
    // Adds Last-Modified only when absent, so a header already set by the caller is not
    // duplicated.
    if (!res.containsHeader("Last-Modified")) {
      res.addDateHeader("Last-Modified", actualModifiedAt);
    }
    /*
     * 헤더의 날짜는 초 단위이므로 밀리초 버림.
     */
    return req.getDateHeader("If-Modified-Since") >= (actualModifiedAt / 1000L) * 1000L;
  }

  public static byte[] encode(File cacheFile) {
    return encode(cacheFile, true);
  }

  /**
   * Reads the whole file into memory; with encode true the first byte is overwritten with 1, so
   * the file must hold at least one byte.
   */
  public static byte[] encode(File cacheFile, boolean encode) {
    byte[] image = new FileOperator(cacheFile).toByteArray();
    if (encode) {
      image[0] = 1;
    }
    return image;
  }

  /**
   * Single byte 1 streamed in place of the file's first byte by EncodedFileSystemResource.
   */
  private final static byte[] ENCODED_PREFIX = { 1 };

  /**
   * Wraps the file in a resource the response writer streams; encode picks the variant that swaps
   * the first byte.
   */
  public static ResponseEntity<FileSystemResource> encode(HttpStatus status, File cacheFile, boolean encode) {
    return new ResponseEntity<>(encode ? new EncodedFileSystemResource(cacheFile) : new FileSystemResource(cacheFile),
        status);
  }

  private static class EncodedFileSystemResource extends FileSystemResource {

    private final File delegatedFile;

    public EncodedFileSystemResource(File file) {
      super(file);
      delegatedFile = file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      FileInputStream inputStream = new FileInputStream(delegatedFile);
      // Skips the file's first byte, then chains ENCODED_PREFIX before the rest, so the bytes 7 8
      // 9 are sent as 1 8 9 with the length unchanged.
      inputStream.read();
      return new SequenceInputStream(new ByteArrayInputStream(ENCODED_PREFIX), inputStream);
    }

  }

}
