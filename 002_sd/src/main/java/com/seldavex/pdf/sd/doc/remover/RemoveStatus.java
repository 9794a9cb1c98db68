/*
 * Lifecycle states that a job sets on its RemoveInfo.
 */
package com.seldavex.pdf.sd.doc.remover;

public enum RemoveStatus {
    AWAITING, PROGRESSING, SUCCESS, FAILURE
}
