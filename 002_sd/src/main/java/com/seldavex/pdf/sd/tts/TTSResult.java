/*
 * Outcome of a TTS request: a status code, the voice length and the voice bytes.
 */
package com.seldavex.pdf.sd.tts;

interface TTSResult {

  public int getReturn();

  public int getVoiceLength();

  public byte[] getVoiceData();

}
