// Stand-in for the client of a VoiceWare TTS speech server: speaks the text on this machine with espeak-ng instead.
package voiceware;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class libttsapi {

	/** Filled by a successful request: the WAV bytes and their count. */
	public int nVoiceLength;
	public byte[] szVoiceData;

	private int connectTimeout;

	/**
	 * server, port, speakerId and voiceFormat address the speech server and its voice; the local
	 * engine needs none of them and always gives WAV, in Korean for Hangul text and English otherwise.
	 * Returns 1 on success, -1 when espeak-ng fails or gives nothing.
	 */
	public int ttsRequestBuffer(String server, int port, String text, int speakerId, int voiceFormat, int bFirst, int bAll) throws IOException {
		String voice = text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HANGUL) ? "ko" : "en";
		File input = File.createTempFile("tts", ".txt");
		try {
			Files.write(input.toPath(), text.getBytes(StandardCharsets.UTF_8));
			Process process = new ProcessBuilder("espeak-ng", "--stdout", "-b", "1", "-v", voice, "-f", input.getPath())
					.redirectError(Redirect.DISCARD).start();
			byte[] wav = process.getInputStream().readAllBytes();
			if (process.waitFor() != 0 || wav.length == 0) {
				return -1;
			}
			// Writing to a pipe, espeak-ng cannot go back to fill in the sizes of its 44-byte header.
			ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
			if (wav.length >= 44 && header.getInt(36) == 0x61746164) { // "data"
				header.putInt(4, wav.length - 8).putInt(40, wav.length - 44);
			}
			szVoiceData = wav;
			nVoiceLength = wav.length;
			return 1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while speaking", e);
		} finally {
			input.delete();
		}
	}

	public void SetConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
	}

	public int GetConnectTimeout() {
		return connectTimeout;
	}
}
