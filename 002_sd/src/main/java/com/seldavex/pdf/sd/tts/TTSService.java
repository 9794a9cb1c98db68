/*
 * Turns text into WAV files through a TTS server. pageToWav wraps a page in a TTSJob and hands it
 * to the file repository. When the job runs, it returns early if the WAV already exists. Otherwise
 * it extracts the page's plain text through TextService and calls stringToWav. stringToWav gets a
 * client from createTts, sets a 5000 ms timeout, and sends the text with the configured server,
 * port, speaker and format. It writes the voice bytes only when the return code is 1, and it
 * returns a File for the output path either way.
 */
package com.seldavex.pdf.sd.tts;

import com.seldavex.common.code.SeldavexException;
import com.seldavex.common.util.Closer;
import com.seldavex.common.util.FileOperator;
import com.seldavex.pdf.sd.PdfResource;
import com.seldavex.pdf.sd.StreamdocsSettings;
import com.seldavex.pdf.sd.core.StreamDocsException;
import com.seldavex.pdf.sd.core.lang.NonPdfTargets;
import com.seldavex.pdf.sd.core.lang.SdFileContext;
import com.seldavex.pdf.sd.core.repo.SdFileRepository;
import com.seldavex.pdf.sd.doc.PdfResourceManager;
import com.seldavex.pdf.sd.text.TextService;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import voiceware.libttsapi;

@Service
public class TTSService {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  // result used when the request fails with an IOException
  private static final TTSResult ERROR = new TTSResult() {

    @Override
    public int getVoiceLength() {
      return -1;
    }

    @Override
    public byte[] getVoiceData() {
      return null;
    }

    @Override
    public int getReturn() {
      // -9 is not the success code 1, so stringToWav writes nothing for this result.
      return -9;
    }

  };

  /**
   * Both flags stay 1 and are passed unchanged into every request; nothing in this class reassigns
   * them.
   */
  private int bFirst = 1, bAll = 1;

  @Autowired
  private PdfResourceManager pdfResourceManager;

  @Autowired
  private TextService textService;

  @Autowired
  private SdFileRepository fileRepository;

  public File stringToWav(String szText, String output) {
    TTSDelegatable ttsapi = createTts();
    TTSResult result;

    try {
      // 1. 연결 시간을 설정한다. (ms로 설정)
      ttsapi.setConnectTimeout(5000);

      // 2. 객체가 생성 되었다면 아래 매개변수들을 이용해라.
      String szServer = StreamdocsSettings.ttsServerIp();
      int nPort = StreamdocsSettings.ttsServerPort();
      int nSpeakerID = StreamdocsSettings.ttsSpeakerId();
      int nVoiceFormat = StreamdocsSettings.ttsVoiceFormat();

      // 3. RequestBuffer(서버주소, 포트, 문자열, 목소리, 음성포맷, up, down)을
      // 호출해서 해당 음성포맷으로 만들어진 음성을 Byte배열로 돌려 받는다.
      result = ttsapi.ttsRequestBuffer(szServer, nPort, szText, nSpeakerID, nVoiceFormat, bFirst, bAll);

      // 4. 현재 연결 시간을 확인한다.
      logger.debug("Current connect timeout = {}(msec)", ttsapi.getConnectTimeout());
    } catch (IOException e) {
      // The failure is logged at debug level and replaced by ERROR, so the method still returns
      // the File instead of throwing.
      logger.debug("Failed to stringToWav [{}]", output, e);
      result = ERROR;
    }

    // Any other return code leaves the output unwritten, so the returned File may not exist.
    if (result.getReturn() == 1) { // 5. 정상 처리
      logger.debug("RequestBuffer Success (length={})", result.getVoiceLength());
      this.writeByteToFile(output, result.getVoiceData(), result.getVoiceLength());
    }

    // The File is built from the path whether or not writing succeeded, so callers must check
    // isFile.
    File file = new File(output);
    logger.debug("status[{}] output[{}:{}]", result.getReturn(), file.isFile(), file);
    return file;
  }

  protected TTSDelegatable createTts() {
    // Each createTts call makes a new libttsapi instance, shared by the returned client and every
    // result it creates.
    final libttsapi api = new libttsapi();
    return new TTSDelegatable() {

      @Override
      public TTSResult ttsRequestBuffer(String szServer, int nPort, String szText, int nSpeakerID,
          int nVoiceFormat, int bFirst, int bAll) throws IOException {
        final int returnValue =
            api.ttsRequestBuffer(szServer, nPort, szText, nSpeakerID, nVoiceFormat, bFirst, bAll);

        // The voice length and data getters read the api fields when they are called rather than
        // copying them at request time.
        return new TTSResult() {

          @Override
          public int getVoiceLength() {
            return api.nVoiceLength;
          }

          @Override
          public byte[] getVoiceData() {
            return api.szVoiceData;
          }

          @Override
          public int getReturn() {
            return returnValue;
          }

        };
      }

      @Override
      public void setConnectTimeout(int timeout) {
        api.SetConnectTimeout(timeout);
      }

      @Override
      public int getConnectTimeout() {
        return api.GetConnectTimeout();
      }

    };
  }

  /**
   * Write errors are logged, the partly written file is deleted, and the error is swallowed. len
   * above src.length, or a null src, throws an unchecked exception that is not caught here.
   */
  private void writeByteToFile(String filename, byte[] src, int len) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(filename);
      out.write(src, 0, len);
    } catch (IOException e) {
      logger.debug("file write error!!!", e);
      // The stream is closed before the delete because an open file may not be deletable on some
      // platforms; the finally block closes it again.
      Closer.closeQuietly(new Closeable[] {out});
      new File(filename).delete();
    } finally {
      Closer.closeQuietly(new Closeable[] {out});
    }
  }

  public File pageToWav(String streamdocsId, String pageIdx) throws IOException {
    // The PdfResource is looked up by its streamdocs id, and the job is passed to
    // fileRepository.find as an SdFileContext.
    return this.fileRepository.find(new TTSJob(pdfResourceManager.fetchWithStreamdocsId(streamdocsId), pageIdx));
  }

  /**
   * An inner class that uses the enclosing service's fileRepository, textService and stringToWav.
   */
  private class TTSJob implements SdFileContext, Runnable {

    private final PdfResource pdf;
    private final String pageIdx;

    private File wavFile;

    public TTSJob(PdfResource pdf, String pageIdx) {
      this.pdf = pdf;
      this.pageIdx = pageIdx;
      // The WAV location is built at construction from the TTS target, the page range and the wav
      // extension, so outputLocation is valid before run.
      this.wavFile = fileRepository.locationBuilder(pdf, NonPdfTargets.TTS.toString()).setRange(pageIdx).setExtension("wav").build();
    }

    @Override
    public File outputLocation() {
      return this.wavFile;
    }

    @Override
    public Runnable toRunnable() {
      // The job is its own Runnable, so run performs the conversion.
      return this;
    }

    @Override
    public void run() {
      try {
        // if exists, do not execute again.
        if (this.wavFile.exists())
          return;

        File textFile = textService.extractPlainText(this.pdf, this.pageIdx, false);
        // wavFile is replaced by the returned File, which points at the same absolute path.
        this.wavFile = stringToWav(new FileOperator(textFile).toString(), this.wavFile.getAbsolutePath());
      } catch (Exception e) {
        // run cannot throw checked exceptions, so both thrown types here are unchecked. Seldavex
        // exceptions pass through unchanged and others are wrapped.
        throw e instanceof SeldavexException
            ? (SeldavexException) e
            : new StreamDocsException(e);
      }
    }

  }

}
