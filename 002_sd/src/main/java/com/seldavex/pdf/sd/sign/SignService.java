/*
 * Sign service contract: an init hook and getMeta returning module metadata as text.
 */
package com.seldavex.pdf.sd.sign;

public interface SignService {

    void init();

    String getMeta();
}
