package com.seldavex.pdf.sd.core.module;

/**
 * Target and task as strings, used for matching and in the event's toString.
 */
interface SdPdfioClEventTarget {

    /**
     * {@code PdfioTarget} 값을 반환한다.
     */
    String getTarget();

    /**
     * {@code PdfioTask} 값을 반환한다.
     */
    String getTask();
}
