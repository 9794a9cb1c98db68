/*
 * Deprecated list type of FileEraserOption values that adds only a serial version id.
 */
package com.seldavex.pdf.sd.quartz;

import java.util.ArrayList;

@Deprecated
public class FileEraserOptions extends ArrayList<FileEraserOption> {

    private static final long serialVersionUID = 1L;

}
