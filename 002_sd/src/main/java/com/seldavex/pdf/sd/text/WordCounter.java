package com.seldavex.pdf.sd.text;

/**
 * Marked {@link Deprecated}. Not used.
 */
@Deprecated
class WordCounter {

}
