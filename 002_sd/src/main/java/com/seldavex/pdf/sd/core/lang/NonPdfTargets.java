/*
 * Non-PDF targets whose toString gives the hyphenated lowercase form, such as "action-log".
 */
package com.seldavex.pdf.sd.core.lang;

public enum NonPdfTargets {
	ACTION_LOG("action-log"),
	WORD_CLOUD("word-cloud"),
	TTS("tts");
	final String target;
	NonPdfTargets(String target) {
		this.target = target;
	}
	public String toString() {
		return target;
	}
}
