/*
 * Callback that receives a resource event with the caching range chosen for it.
 */
package com.seldavex.pdf.sd.core.lang;

import com.seldavex.process.module.PdfioRange;

public interface SdResourceEventListener {
	void listen(SdResourceEvent event, PdfioRange range);
}
