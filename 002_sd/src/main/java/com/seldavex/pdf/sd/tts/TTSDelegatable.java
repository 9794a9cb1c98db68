/*
 * Wraps a single TTS server request together with connect timeout access, so TTSService can build
 * the client.
 */
package com.seldavex.pdf.sd.tts;

import java.io.IOException;

interface TTSDelegatable {

  TTSResult ttsRequestBuffer(String szServer, int nPort, String szText, int nSpeakerID,
      int nVoiceFormat, int bFirst, int bAll) throws IOException;

  void setConnectTimeout(int timeout);

  int getConnectTimeout();

}
